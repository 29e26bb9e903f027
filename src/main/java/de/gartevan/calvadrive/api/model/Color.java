package de.gartevan.calvadrive.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Color-Model, where <code>originalColor</code> references an RGB color usually set in default-theme or an default RGB
 * color <code>currentColor</code> references to the new color
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Color implements Serializable {

    /**
     * Both values are hexadecimal RGB strings, bound to JSON keys of the same name. Unknown keys
     * in the JSON are ignored.
     */
    @JsonProperty("originalColor")
    private String originalColor;

    @JsonProperty("currentColor")
    private String currentColor;

    /**
     * Hexadecimal RGB color as string.
     * 
     * @return originalColor
     */
    public String getOriginalColor() {
        return this.originalColor;
    }

    /**
     * Setter.
     * 
     * @param originalColor
     *            RGB color
     */
    public void setOriginalColor(final String originalColor) {
        this.originalColor = originalColor;
    }

    /**
     * Hexadecimal RGB color as string.
     * 
     * @return currentColor
     */
    public String getCurrentColor() {
        return this.currentColor;
    }

    /**
     * Setter.
     * 
     * @param currentColor
     *            current RGB color
     */
    public void setCurrentColor(final String currentColor) {
        this.currentColor = currentColor;
    }
}
