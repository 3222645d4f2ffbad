package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a BUTTON enrichment: a PUSH button runs its actions on each press, a SWITCH button
 * is checked and unchecked and has the enrichments named by its actions follow its state.
 */
public class ButtonProperties {

    public enum ButtonType {
        PUSH,
        SWITCH
    }

    public enum ButtonActionType {
        ACTIVATION,
        GO_TO_PAGE,
        OPEN_URL,
        OPEN_EMAIL
    }

    /**
     * One action of a button. slaveId names the enrichment an ACTIVATION acts on,
     * destinationPageNumber is the page index GO_TO_PAGE shows, destinationURL is the address
     * OPEN_URL opens or the e-mail address OPEN_EMAIL writes to.
     */
    public static class ButtonAction {
        public ButtonActionType buttonAction;
        /**
         * Null when the JSON gives none; read only by ACTIVATION.
         */
        public String slaveId;
        /**
         * Read only by GO_TO_PAGE; an absent value parses as 0, the first page.
         */
        public int destinationPageNumber;
        /**
         * Null when the JSON gives none.
         */
        public String destinationURL;
    }

    public ButtonType buttonType;
    public List<ButtonAction> buttonActionsList = new ArrayList<>();
}
