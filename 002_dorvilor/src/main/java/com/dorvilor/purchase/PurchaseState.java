package com.dorvilor.purchase;

/**
 * Enum showing the possible outcomes of a purchase.
 */
public enum PurchaseState {
    /**
     * Constant names are used as spelled. Renaming one changes what name() returns and what
     * valueOf() accepts.
     */
    Purchased,
    Restored,
    Cancelled,
    Failed,
    Abandonded,
    Unknown
}
