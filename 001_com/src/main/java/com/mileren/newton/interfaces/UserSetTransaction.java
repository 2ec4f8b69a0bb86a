package com.mileren.newton.interfaces;

/**
 * Batch of user property changes gathered by chained calls. Each setter returns a transaction, and
 * commit ends the chain.
 */
public interface UserSetTransaction {

    /**
     * Unlike setOnceUserProperty, these setters are not limited to properties the user does not
     * have yet.
     */
    public UserSetTransaction setUserProperty(final String attributeId,
                                       final int attributeValue);

    public UserSetTransaction setUserProperty(final String attributeId,
                                       final String attributeValue);

    public UserSetTransaction setUserProperty(final String attributeId,
                                       final boolean attributeValue);

    public UserSetTransaction setUserProperty(final String attributeId,
                                       final float attributeValue);

    /**
     * Set a new property for the user if not already there
     * <p/>
     *
     * @param attributeId, the property name
     * @param attributeValue, the value of the property
     */
    public UserSetTransaction setOnceUserProperty(final String attributeId,
                                           final int attributeValue);

    /**
     * Set a new property for the user if not already there
     * <p/>
     *
     * @param attributeId, the property name
     * @param attributeValue, the value of the property
     */
    public UserSetTransaction setOnceUserProperty(final String attributeId,
                                           final String attributeValue);

    /**
     * Set a new property for the user if not already there
     * <p/>
     *
     * @param attributeId, the property name
     * @param attributeValue, the value of the property
     */
    public UserSetTransaction setOnceUserProperty(final String attributeId,
                                           final boolean attributeValue);

    /**
     * Set a new property for the user if not already there
     * <p/>
     *
     * @param attributeId, the property name
     * @param attributeValue, the value of the property
     */
    public UserSetTransaction setOnceUserProperty(final String attributeId,
                                           final float attributeValue);

    /**
     * Increment a Numeric Property on the user with 1.
     * <p/>
     *
     * @param attributeId, the property name to increment
     */
    public UserSetTransaction incrementUserProperty(final String attributeId);

    /**
     * Decrement a Numeric Property on the user with 1.
     * <p/>
     *
     * @param attributeId, the property name to decrement
     */
    public UserSetTransaction decrementUserProperty(final String attributeId);

    /**
     * Returns nothing, so no further calls can be chained after it.
     */
    void commit();
}
