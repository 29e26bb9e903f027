package de.gartevan.calvadrive.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class for mail-notification.<br />
 * Json example:<br />
 * <pre><code>
 * {
 *     "objectIds": [],
 *     "internalRecipients": [],
 *     "externalRecipients": [],
 *     "message": ""
 * }
 * </code></pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationMail {

    /**
     * Every array field stays null when the constructor receives null, so it is serialized as null
     * rather than as an empty array.
     */
    @JsonProperty("objectIds")
    private String[] objectIds;

    @JsonProperty("internalRecipients")
    private int[] internalRecipients;

    @JsonProperty("externalRecipients")
    private String[] externalRecipients;

    @JsonProperty("message")
    private String message;

    /**
     * Constructor to define mail.
     * @param objectId cmis object-ids
     * @param internalRecipients calva-uids
     * @param externalRecipients email-addresses
     * @param message mail-message
     */
    public NotificationMail(final String[] objectId, final int[] internalRecipients, final String[] externalRecipients,
        final String message) {
        // The constructor clones each array, so later changes to the caller's arrays do not change
        // the mail. A null argument leaves its field null.
        if (objectId != null) {
            this.objectIds = objectId.clone();
        }
        if (internalRecipients != null) {
            this.internalRecipients = internalRecipients.clone();
        }
        if (externalRecipients != null) {
            this.externalRecipients = externalRecipients.clone();
        }
        this.message = message;
    }

    /**
     * Getter.
     * 
     * @return cmis-object-id
     */
    public String[] getObjectIds() {
        // This returns the internal array itself, so changes made by the caller show up in the
        // mail.
        return this.objectIds;
    }

    /**
     * Setter.
     * 
     * @param documentId
     *            cmis object-ids
     */
    public void setObjectIds(final String[] documentId) {
        // Unlike the constructor, the setters clone without a null check, so passing null throws
        // NullPointerException.
        this.objectIds = documentId.clone();
    }

    /**
     * Getter.
     * 
     * @return calva unique user id
     */
    public int[] getInternalRecipients() {
        return this.internalRecipients;
    }

    /**
     * Setter.
     * 
     * @param userId
     *            internal User id
     */
    public void setInternalRecipients(final int[] userId) {
        // Internal recipients are numeric user ids. External recipients are email address strings.
        this.internalRecipients = userId.clone();
    }

    /**
     * Getter.
     *
     * @return external email addresses
     */
    public String[] getExternalRecipients() {
        return this.externalRecipients;
    }

    /**
     * Setter.
     *
     * @param externalEmails
     *            External emails
     */
    public void setExternalRecipients(final String[] externalEmails) {
        this.externalRecipients = externalEmails.clone();
    }

    /**
     * Getter.
     * 
     * @return mail-message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Setter.
     * 
     * @param message
     *            mail-message to send
     */
    public void setMessage(final String message) {
        this.message = message;
    }

}
