/*
 * Holds the string constants for analytics: common state values, event names, and attribute keys
 * with some of their values, grouped under the French section comments. Every field is a public
 * static final String set from a literal, so Java inlines it into each class that reads it, and a
 * changed value reaches another class only once that class is recompiled.
 */
package com.melvarex.model;

public class AnalyticsConst {

    //Clefs communes
    public static final String SUBSCRIBER_DISCONNECTED = "déconnecté";
    /**
     * Paired with SUBSCRIBER_DISCONNECTED above as the two opposite connection-state values.
     */
    public static final String SUBSCRIBER_CONNECTED = "connecté";
    public static final String NIGHT_MODE = "mode_nuit";


    //Clefs des évenements
    public static final String EDITOR_SUBSCRIPTION = "abonnement_éditeur";
    /**
     * STORE_SUBSCRIBER and STORE_NON_SUBSCRIBER below form a matching pair of values kept beside
     * this key.
     */
    public static final String STORE_SUBSCRIPTION = "abonné_store";
    public static final String STORE_SUBSCRIBER = "abonné";
    public static final String STORE_NON_SUBSCRIBER = "non_abonné";
    public static final String WEB_LINK_CLICKED = "lien_web_ouvert";
    public static final String ENRICHMENT_ACTIVATED = "enrichissement_affiché";
    public static final String SIMPLE_PAGE = "mode_simple_page";
    public static final String REFLOW_ARTICLE_DISPLAYED = "article_reflow_affiché";
    public static final String PAGE_BOOKMARK = "favori_ajouté";
    public static final String INTERSTITIAL_DISPLAYED = "interstitiel_affiché";
    public static final String INTERSTITIAL_CLICKED = "interstitiel_selectionné";
    public static final String SEARCH_ACTIVATED = "recherche_activée";
    public static final String ASSOCIATED_APP_OPENED = "application_associée_ouverte";
    public static final String STORE_SUBSCRIPTIONS_DISPLAYED = "offres_abonnements_affichées";
    public static final String STORE_SUBSCRIPTION_PURCHASED = "abonnement_souscrit";
    public static final String ISSUE_PURCHASED = "édition_achetée";
    public static final String PREVIEW_DOWNLOADED = "preview_téléchargée";
    public static final String ISSUE_DOWNLOADED = "édition_téléchargée";
    public static final String ISSUE_DELETED = "édition_supprimée";
    public static final String PREVIEW_DELETED = "preview_supprimée";
    public static final String ISSUE_SHARED = "édition_partagée";
    public static final String READER_OPTIONS = "options_de_lecture";
    public static final String PUSH_ACTIVATION = "état_activation_push";
    public static final String PAGE_DISPLAYED = "page_affichée";
    public static final String READ_PREVIEW = "preview_lue";
    public static final String READ_ISSUE = "édition_lue";
    public static final String ISSUE_PAGE_OPENED = "fiche_édition_ouverte";


    //Clefs des attributs et de leurs valeurs
    public static final String NAME = "nom";
    /**
     * Attribute keys from NAME onwards; like the event names, most values are lower-case French
     * snake_case, many with accented letters.
     */
    public static final String TYPE = "type";
    public static final String KEYWORD = "mot_clé";
    public static final String URL = "url";
    public static final String DURATION = "durée_en_secondes";
    public static final String LIBRARY_CONTAIN_ISSUES = "nb_éditions_téléchargées";
    public static final String PAGE_NUMBER = "page";
    /**
     * PUSH_ACTIVATED and PUSH_DEACTIVATED are the two opposite values kept beside the
     * PUSH_ACTIVATION event key.
     */
    public static final String PUSH_ACTIVATED = "activé";
    public static final String PUSH_DEACTIVATED = "desactivé";

    /**
     * Unlike the keys above, these three values are unaccented camelCase or plain identifiers.
     */
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_CODE = "code";
    public static final String PRODUCT_ID = "productId";
}
