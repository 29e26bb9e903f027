/*
 * Jackson model for a user entry, keeping only its id and ignoring other properties.
 */
package de.gartevan.calvadrive.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private String userId;

    public String getUserId() {
        return this.userId;
    }
}
