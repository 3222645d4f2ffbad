/*
 * Builds a monitoring report from a message and posts it to the configured monitoring web service.
 * The single static method picks a title and a body string resource from the action type and puts
 * the caller's message into the body. It sends both as the "context" and "message" parameters
 * through the web service proxy. Nothing is sent unless there is a context, a non-empty message
 * and a reachable network.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.pelrilin.kabibi.R;

import java.util.HashMap;
import java.util.Map;

public class MonitoringManager {

    /**
     * Send message to monitoring
     * @param context Application context
     * @param type Monitoring action type
     * @param message Message to send
     */
    public static void sendMonitoringMessage(Context context, MonitoringActionType type, String message){

        // Reports are dropped silently, not queued: a null context, an empty message or no network
        // ends the call before any request is built.
        if(context == null || Utils.isEmptyString(message) || !Utils.isNetworkReachable(context.getApplicationContext())){
            return;
        }

        String messageTitle = "";
        String messageBody = "";

        // Every one of the five enum values has a case here; the default branch would leave both
        // strings empty and still post them.
        switch (type){
            case DATA_PARSING_ERROR:
                messageTitle = context.getString(R.string.monitoring_webservice_context);
                messageBody = context.getString(R.string.monitoring_webservice_message, message);
                break;
            // The caller's message is the format argument of the body resource, so a BILLING_ERROR
            // with message m posts the billing title and the billing message filled with m.
            case BILLING_ERROR:
                messageTitle = context.getString(R.string.monitoring_billing_context);
                messageBody = context.getString(R.string.monitoring_billing_message, message);
                break;
            case IMAGE_UNREACHABLE_ERROR:
                messageTitle = context.getString(R.string.monitoring_download_context);
                messageBody = context.getString(R.string.monitoring_download_cover_message, message);
                break;
            case FILE_UNREACHABLE_ERROR:
                messageTitle = context.getString(R.string.monitoring_download_context);
                messageBody = context.getString(R.string.monitoring_download_file_message, message);
                break;
            case USER_FEEDBACK:
                messageTitle = context.getString(R.string.monitoring_user_feedback_context);
                messageBody = context.getString(R.string.monitoring_user_feedback_message, message);
                break;
            default:
                break;
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("context", messageTitle);
        parameters.put("message", messageBody);

        // The request is built and fired in one chain, and no result is read back here.
        new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL).withParameters(parameters).build().callWebservice();
    }

    public enum MonitoringActionType {
        DATA_PARSING_ERROR,
        BILLING_ERROR,
        IMAGE_UNREACHABLE_ERROR,
        FILE_UNREACHABLE_ERROR,
        USER_FEEDBACK
    }
}
