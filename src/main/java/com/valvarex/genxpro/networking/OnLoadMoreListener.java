package com.valvarex.genxpro.networking;

/**
 * Asked by a paging adapter for the next page once its loading footer is shown.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
