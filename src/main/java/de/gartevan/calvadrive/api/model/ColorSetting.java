/*
 * Holds five theme colour entries that Jackson reads from JSON. Each entry is a Color with an
 * original and a current value, bound to the JSON key of the same name as its field. Unknown JSON
 * properties are ignored. A key missing from the JSON leaves its field null, so callers must
 * handle null from each getter.
 */
package de.gartevan.calvadrive.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Serialization works for the nested fields because Color implements Serializable as well. No
 * serialVersionUID is declared, so one is computed from the class shape.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColorSetting implements Serializable {

    /**
     * Getters return the stored Color reference itself, so changes made through it show in this
     * setting.
     */
    @JsonProperty("actionFontColor")
    private Color actionFontColor;

    @JsonProperty("selectionColor")
    private Color selectionColor;

    @JsonProperty("mouseOverColor")
    private Color mouseOverColor;

    @JsonProperty("actionItemColor")
    private Color actionItemColor;

    @JsonProperty("headerHighlightColor")
    private Color headerHighlightColor;

    /**
     * Getter.
     * 
     * @return actionFontColor
     */
    public Color getActionFontColor() {
        return this.actionFontColor;
    }

    /**
     * Setter.
     * 
     * @param actionFontColor
     *            a new ActionFontColor
     */
    public void setActionFontColor(final Color actionFontColor) {
        this.actionFontColor = actionFontColor;
    }

    /**
     * Getter.
     * 
     * @return selectionColor
     */
    public Color getSelectionColor() {
        return this.selectionColor;
    }

    /**
     * Setter.
     * 
     * @param selectionColor
     *            a new selectionColor
     */
    public void setSelectionColor(final Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    /**
     * Getter.
     * 
     * @return mouseOverColor
     */
    public Color getMouseOverColor() {
        return this.mouseOverColor;
    }

    /**
     * Setter.
     * @param mouseOverColor
     *            a new MouseOverColor
     */
    public void setMouseOverColor(final Color mouseOverColor) {
        this.mouseOverColor = mouseOverColor;
    }

    /**
     * Getter.
     * 
     * @return actionItemColor
     */
    public Color getActionItemColor() {
        return this.actionItemColor;
    }

    /**
     * Setter.
     * @param actionItemColor
     *            a new actionItemColor
     */
    public void setActionItemColor(final Color actionItemColor) {
        this.actionItemColor = actionItemColor;
    }

    /**
     * Getter.
     * 
     * @return headerHighlightColor
     */
    public Color getHeaderHighlightColor() {
        return this.headerHighlightColor;
    }

    /**
     * Setter.
     * @param headerHighlightColor
     *            a new headerHighlightColor
     */
    public void setHeaderHighlightColor(final Color headerHighlightColor) {
        this.headerHighlightColor = headerHighlightColor;
    }

}
