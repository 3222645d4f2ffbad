/*
 * Sends analytics events and user properties to Firebase Analytics and Flurry through one lazily
 * created shared instance. It can also fire a tagger class that is loaded by reflection. The
 * constructor binds Firebase to the GenericMagDataHolder shared instance, so that holder must
 * exist before the first getAnalyticsManagerInstance call.
 */
package com.melvarex.helpers;

import com.flurry.android.FlurryAgent;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnalyticsManager {
    private static AnalyticsManager analyticsManagerSharedInstance;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsManager() {
        // FirebaseAnalytics needs a Context, and here it gets the GenericMagDataHolder shared
        // instance.
        firebaseAnalytics = FirebaseAnalytics
                .getInstance(GenericMagDataHolder.getSharedInstance());
    }

    public static AnalyticsManager getAnalyticsManagerInstance() {
        // The instance is built on the first call and the same object is returned afterwards.
        if (analyticsManagerSharedInstance == null) {
            analyticsManagerSharedInstance = new AnalyticsManager();
        }
        return analyticsManagerSharedInstance;
    }

    public void sendTag(AnalyticTag analyticTag) {
        firebaseAnalytics.logEvent(analyticTag.getTagName(), analyticTag.getTagParametersBundle());
        // Firebase always gets the bundle. Flurry gets the overload without parameters when the
        // map is empty, and the map otherwise.
        if (analyticTag.getTagParametersMap().isEmpty()) {
            FlurryAgent.logEvent(analyticTag.getTagName());
        } else {
            FlurryAgent.logEvent(analyticTag.getTagName(), analyticTag.getTagParametersMap());
        }
    }

    public void setUserProperty(String propertyName, String propertyValue) {
        firebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }

    public void sendOneNextTag() {
        // Nothing is sent unless ONE_NEXT_ID has a value.
        if (Utils.isEmptyString(AppParameters.ONE_NEXT_ID))
            return;
        try {
            // The class is looked up by name at runtime. If it is absent, the exception is only
            // printed and nothing is sent.
            Class<?> aClass = Class.forName("fr.acpm.mesure.library.android.Tagger");
            Method send = aClass.getMethod("send", String.class);
            // A null target works because send is invoked as a static method with the ID as its
            // only argument.
            send.invoke(null, AppParameters.ONE_NEXT_ID);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
