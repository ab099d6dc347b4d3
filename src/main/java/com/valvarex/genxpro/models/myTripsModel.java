/*
 * Holds one trip row as text fields covering the request, both addresses, times, rider and
 * provider identity, money, rating, payment and a display status. Whoever parses the server reply
 * fills it through setters, one field at a time. Only the request id, map image, create time,
 * total, user rating, payment mode and status text have getters, so the other fields are stored
 * but not read back through this class.
 */
package com.valvarex.genxpro.models;

/**
 * One trip row from the history and upcoming lists.
 */
public class myTripsModel {

    /**
     * The request id is both settable and readable, so callers can use it to tell rows apart.
     */
    private String request_id;
    private String request_type;
    private String s_address;
    private String d_address;
    private String request_map_image;
    /**
     * Both times stay as the text the caller set, and nothing here parses or compares them.
     */
    private String request_later_time;
    private String request_create_time;
    private String user_id;
    private String username;
    private String user_first_name;
    private String user_last_name;
    private String provider_id;
    private String provider_user_name;
    private String provider_first_name;
    private String provider_last_name;
    private String provider_picture;
    /**
     * The currency and the total are kept apart, both as text, with no formatting applied here.
     */
    private String currency;
    private String total;
    /**
     * The rating is text as well, so any numeric display must convert it first.
     */
    private String user_rating;
    private String total_time;
    private String total_distance;
    private String payment_mode;
    /**
     * Unlike the snake_case server fields, this is a camelCase field that a caller sets for
     * display.
     */
    private String statusDisplayText;

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public void setRequest_type(String request_type) {
        this.request_type = request_type;
    }

    public void setS_address(String s_address) {
        this.s_address = s_address;
    }

    public void setD_address(String d_address) {
        this.d_address = d_address;
    }

    public String getRequest_map_image() {
        return request_map_image;
    }

    public void setRequest_map_image(String request_map_image) {
        this.request_map_image = request_map_image;
    }

    public void setRequest_later_time(String request_later_time) {
        this.request_later_time = request_later_time;
    }

    public String getRequest_create_time() {
        return request_create_time;
    }

    public void setRequest_create_time(String request_create_time) {
        this.request_create_time = request_create_time;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUser_first_name(String user_first_name) {
        this.user_first_name = user_first_name;
    }

    public void setUser_last_name(String user_last_name) {
        this.user_last_name = user_last_name;
    }

    public void setProvider_id(String provider_id) {
        this.provider_id = provider_id;
    }

    public void setProvider_user_name(String provider_user_name) {
        this.provider_user_name = provider_user_name;
    }

    public void setProvider_first_name(String provider_first_name) {
        this.provider_first_name = provider_first_name;
    }

    /**
     * Stores provider_last_name. Callers must use this exact method name, since no other setter
     * for the field exists.
     */
    public void setProvider_last_nam(String provider_last_name) {
        this.provider_last_name = provider_last_name;
    }

    public void setProvider_picture(String provider_picture) {
        this.provider_picture = provider_picture;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getUser_rating() {
        return user_rating;
    }

    public void setUser_rating(String user_rating) {
        this.user_rating = user_rating;
    }

    public void setTotal_time(String total_time) {
        this.total_time = total_time;
    }

    public void setTotal_distance(String total_distance) {
        this.total_distance = total_distance;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }

    public String getStatusDisplayText() {
        return statusDisplayText;
    }

    public void setStatusDisplayText(String statusDisplayText) {
        this.statusDisplayText = statusDisplayText;
    }
}
