package com.norletor.utilitysettingsprovider;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the platform's storage service, whose volume list Robolectric leaves null: the volumes
 * it reports are the ones a run mounts here, none at first.
 */
@Implements(StorageManager.class)
public class ShadowStorageVolumes extends ShadowStorageManager {
    public static final List<VolumeInfo> volumes = new ArrayList<>();

    /**
     * Adds a public volume mounted writable at the path, as a USB stick shows up.
     */
    public static VolumeInfo mount(String id, String path) {
        VolumeInfo volume = new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, null, null);
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.path = path;
        volumes.add(volume);
        return volume;
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        return new ArrayList<>(volumes);
    }

    @Resetter
    public static void resetVolumes() {
        volumes.clear();
        ShadowStorageManager.reset();
    }
}
