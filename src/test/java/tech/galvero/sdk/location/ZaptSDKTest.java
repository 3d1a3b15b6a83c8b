package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZaptSDKTest {
    private Application app;
    private ZaptSDK sdk;

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        sdk = ZaptSDK.getInstance(app);
    }

    @Test
    public void linksAreBuiltFromVisitableAndUserIds() {
        assertThrows(IllegalStateException.class, () -> sdk.getMapLink());
        assertThrows(IllegalStateException.class, () -> sdk.getInterestLink("i"));
        sdk.setVisitableId("place-1");
        String userId = sdk.getSdkContext().getUserInfo().getUserId();
        String map = "https://app.mapsdk.example/#/map?placeId=place-1&userId=" + userId;
        assertEquals(map, sdk.getMapLink());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("embed", "true");
        params.put("lang", "pt");
        assertEquals(map + "&embed=true&lang=pt", sdk.getMapLink(params));
        assertEquals(map + "&interestIdId=i-9", sdk.getInterestLink("i-9"));
    }
}
