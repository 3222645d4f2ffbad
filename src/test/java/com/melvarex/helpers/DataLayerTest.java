/*
 * Checks the data the start leaves in the shared data holder: parsed application data, endpoints,
 * rubrics and issues, the ownership rules, and the token every backend call carries. The second
 * test saves a string in encrypted private storage and reads it back. The first test needs the app
 * launched first, because the holder and the endpoints are filled during the start.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The data layer as the start fills it: parsed application data and issues, ownership, signed calls, stored files. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void startParsesTheServerDataAndOwnershipFollowsTheRules() throws Exception {
        // Launching fills the shared holder and the endpoint constants; everything below reads
        // what the start stored.
        Phone.launchToHomeScreen();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();

        // fetchApplicationData through FetchDataJSONParser: endpoints and rubrics
        assertEquals(server.baseUrl() + "fetchContent", AppParameters.FETCH_CONTENT_URL);
        assertEquals("Magazine", holder.getRubricById("magazine").getRubricName());

        // fetchContent through FetchContentJSONParser into Issue
        Issue free = holder.getIssueByContentId("mag-201");
        Issue paid = holder.getIssueByContentId("mag-202");
        Issue supplement = holder.getIssueByContentId("sup-203");
        assertEquals("Kabibi Magazine No. 201", free.issueName);
        assertTrue(free.isFree);
        assertTrue(supplement.isSupplement);
        // A supplement records the content id of the issue it belongs to.
        assertEquals("mag-203", supplement.parentContentId);

        // ownership: free, unowned, its supplement, then owned once recorded
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        assertTrue(secureDataHandler.isIssueOwned(free));
        assertFalse(secureDataHandler.isIssueOwned(paid));
        assertFalse(secureDataHandler.isIssueOwned(supplement));
        // Recording the parent's id, not the supplement's own, is what makes the supplement owned.
        secureDataHandler.addOwnedItemId("mag-203");
        assertTrue(secureDataHandler.isIssueOwned(supplement));

        // every call carries the token built from its own fields
        Map<String, String> call = server.calls("fetchApplicationData").get(0);
        // The token is the SHA-1 of the call's URL, its timestamp, the app id and its random
        // value, joined by '|', so it can be recomputed from the fields the call itself sent.
        String signed = server.baseUrl() + "fetchApplicationData|" + call.get("currentTs") + "|"
                + AppParameters.APP_ID + "|" + call.get("random");
        assertEquals(Utils.sha1(signed), call.get("token"));
    }

    @Test
    public void encryptedFilesReadBackAndHideTheirText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written under the name "content_list" in the app's files directory, where the raw bytes
        // are read next.
        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, "content_list", "{\"issues\":[\"mag-201\"]}");
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "content_list").toPath()), StandardCharsets.UTF_8);
        // The plain id must not show in the stored bytes, yet reading back gives the exact
        // original string.
        assertFalse(stored.contains("mag-201"));
        assertEquals("{\"issues\":[\"mag-201\"]}", GenericFileUtils.readEncryptedFileFromInternalStorage(context, "content_list"));
    }
}
