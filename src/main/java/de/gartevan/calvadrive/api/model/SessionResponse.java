package de.gartevan.calvadrive.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the REST session call: the id sent in the CALVASESSIONID header and the user's id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionResponse {

    @JsonProperty("sessionID")
    private String sessionID;

    @JsonProperty("userID")
    private String userID;

    public String getSessionID() {
        return this.sessionID;
    }

    public String getUserID() {
        return this.userID;
    }
}
