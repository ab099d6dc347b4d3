/*
 * Plain text holder for one service type, filled through setters. It does no checking or
 * conversion, so each value is exactly what the caller stored.
 */
package com.valvarex.genxpro.models;

/**
 * A service type the provider can offer; is_selected_service is "1" for the current choice.
 */
public class Services {

    private String id;
    private String name;
    private String description;
    private String picture;
    /**
     * Kept as text rather than a boolean, so the current choice is found by comparing the string
     * with "1".
     */
    private String is_selected_service;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIs_selected_service() {
        return is_selected_service;
    }

    public void setIs_selected_service(String is_selected_service) {
        this.is_selected_service = is_selected_service;
    }
}
