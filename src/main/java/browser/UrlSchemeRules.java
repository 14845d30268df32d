package browser;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Schemes and hosts whose links are handed to other apps.
 */
public abstract class UrlSchemeRules {

    /**
     * Schemes handed to other apps: email, telephony, SMS, maps, store and messaging links.
     */
    public static final Set<String> externalSchemes = SetsKt.setOf(new String[]{"mailto", "tel", "sms", "smsto", "geo", "market", "intent", "whatsapp", "tg"});

    /**
     * App store hosts that open in another app instead of a Custom Tab.
     */
    public static final Set<String> playStoreHosts = SetsKt.setOf(new String[]{"play.google.com", "market.android.com"});
}
