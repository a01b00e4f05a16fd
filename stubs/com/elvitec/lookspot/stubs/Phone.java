package com.elvitec.lookspot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import com.elvitec.lookspot.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the answers that the phone's user and system give the app: yes at the permission
 * prompts, the length of the app's sounds, and the binding of the app's own BleService, one
 * instance for every client, as Android binds a service.
 */
public final class Phone {

    private Phone() {
    }

    public static void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BleService.class), service.onBind(null));
    }
}
