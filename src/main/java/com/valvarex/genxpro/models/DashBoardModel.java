/*
 * Plain holder for one dashboard trip, filled field by field through setters, with every value
 * kept as text. The price can be set but has no getter here.
 */
package com.valvarex.genxpro.models;

/**
 * One of today's trips on the provider dashboard.
 */
public class DashBoardModel {

    private String date;
    private String service_type;
    /**
     * The total is kept as the server's text, and no number parsing happens in this class.
     */
    private String total;
    private String price;
    private String request_id;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }
}
