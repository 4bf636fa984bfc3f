/*
 * Serializable title and message pair passed to disclosure screens as an intent extra.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.entity;

import java.io.Serializable;

public final class DisclosureInfo implements Serializable {
    public String title;
    public String message;
}
