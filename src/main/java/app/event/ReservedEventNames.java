/*
 * Builds, per instance, a set of predefined event names covering sessions, login, commerce, push
 * and in-app message actions, and exposes it through a public field for constant-time membership
 * checks. "adid_changed" is among them, the same name DeviceInfoCollector uses for the event it
 * sends on an advertising id change.
 */
package app.event;

import java.util.HashSet;

/**
 * Reserve predefined eventnames
 */
public class ReservedEventNames {
    /**
     * Public and mutable, so entries added or removed through it affect only this instance.
     */
    public HashSet<String> reservedEventNames;

    /**
     * Each construction builds a new set holding the same names; nothing is shared between
     * instances.
     */
    public ReservedEventNames() {
        reservedEventNames = new HashSet<>();
        reservedEventNames.add("start_session");
        reservedEventNames.add("end_session");
        reservedEventNames.add("daily_first_open");
        reservedEventNames.add("user_property_changed");
        reservedEventNames.add("login");
        reservedEventNames.add("logout");
        reservedEventNames.add("deeplink_open");
        reservedEventNames.add("adid_changed");
        reservedEventNames.add("level_achieved");
        reservedEventNames.add("tutorial_completed");
        reservedEventNames.add("character_created");
        reservedEventNames.add("stage_cleared");
        reservedEventNames.add("sign_up");
        reservedEventNames.add("use_credit");
        reservedEventNames.add("app_update");
        reservedEventNames.add("invite");
        reservedEventNames.add("purchase");
        reservedEventNames.add("refund");
        reservedEventNames.add("add_to_cart");
        reservedEventNames.add("add_to_wishlist");
        reservedEventNames.add("product_view");
        reservedEventNames.add("category_view");
        reservedEventNames.add("review_order");
        reservedEventNames.add("search");
        reservedEventNames.add("share");
        reservedEventNames.add("view_home");
        reservedEventNames.add("list_view");
        reservedEventNames.add("cart_view");
        reservedEventNames.add("paymentinfo_added");
        reservedEventNames.add("set_push");
        reservedEventNames.add("open_push");
        reservedEventNames.add("in_app_message_action");
    }
}
