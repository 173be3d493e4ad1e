/*
 * Starts the plug-in through the UniHost test host on a Robolectric activity and checks what the
 * start leaves behind. It checks the module and component classes registered with UniSDKEngine
 * under their names, and a new downloader in the AliDownloadManager singleton. A second test calls
 * AliyunPlayerAppProxy.onCreate with an application reporting another package name and checks that
 * the singleton's downloader is not replaced. Both tests read the downloader before acting, so
 * each comparison is by identity against that earlier value.
 */
package com.velrotor.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.aliyun.downloader.AliMediaDownloader;
import com.velrotor.aliyunplayer.downloader.AliDownloadManager;
import com.velrotor.aliyunplayer.downloader.AliDownloaderModule;
import com.velrotor.aliyunplayer.downloader.ZMAliyunDownloadModule;
import com.velrotor.example.UniHost;
import com.velrotor.floatwindow.FloatWindowModule;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.uniplugin.TestModule3;
import io.dcloud.uniplugin.TestModule6;
import io.dcloud.uniplugin.TestModule7;
import io.dcloud.uniplugin.TestModule8;
import io.dcloud.uniplugin.TestModule9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PluginStartupTest {

    @Test
    public void startRegistersEveryModuleAndTheComponentAndCreatesTheDownloader() throws Exception {
        // setup() takes the activity through create, start and resume before the host uses it as
        // its page.
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        // Read before start so the assertNotSame at the end shows that start put a new downloader
        // in the singleton rather than keeping one from an earlier test.
        AliMediaDownloader before = AliDownloadManager.getInstance().getAliDownloader();
        // The output sink is a throwaway list because this test looks only at registrations, not
        // at callback lines.
        new UniHost(page, new ArrayList<>()::add).start();

        // from the hooks class
        assertSame(AliDownloaderModule.class, UniSDKEngine.getModules().get("Velrotor-Downloader"));
        assertSame(ZMAliyunDownloadModule.class, UniSDKEngine.getModules().get("Velrotor-MultiDownloader"));
        assertSame(velrotorWindowModule.class, UniSDKEngine.getModules().get("Velrotor-velrotorWindow"));
        assertSame(FloatWindowModule.class, UniSDKEngine.getModules().get("Velrotor-FloatWindow"));
        assertSame(AliyunPlayerInit.class, UniSDKEngine.getModules().get("Velrotor-Aliplayer-init"));
        assertSame(AliyunPlayerComponent.class, UniSDKEngine.getComponents().get("velrotor_aliplayer_view"));
        // from the plug-in config
        assertSame(AliyunPlayerModule.class, UniSDKEngine.getModules().get("Velrotor-AliyunPlayer"));
        assertSame(TestModule3.class, UniSDKEngine.getModules().get("TestModule3"));
        assertSame(TestModule6.class, UniSDKEngine.getModules().get("TestModule6"));
        assertSame(TestModule7.class, UniSDKEngine.getModules().get("TestModule7"));
        assertSame(TestModule8.class, UniSDKEngine.getModules().get("TestModule8"));
        assertSame(TestModule9.class, UniSDKEngine.getModules().get("TestModule9"));
        // Twelve is the five hook modules, the one component and the six config modules asserted
        // above. Any extra registration therefore fails here even when every named lookup passes.
        assertEquals(12, UniSDKEngine.getModules().size() + UniSDKEngine.getComponents().size());

        AliMediaDownloader downloader = AliDownloadManager.getInstance().getAliDownloader();
        assertNotNull(downloader);
        assertNotSame(before, downloader);
    }

    @Test
    public void anotherPackageGetsNothing() {
        AliMediaDownloader before = AliDownloadManager.getInstance().getAliDownloader();
        Application other = new Application() {
            @Override
            public String getPackageName() {
                return "com.other.app";
            }
        };
        // The anonymous Application overrides only getPackageName, returning a package other than
        // the host's, and onCreate is called on it directly.
        new AliyunPlayerAppProxy().onCreate(other);
        assertSame(before, AliDownloadManager.getInstance().getAliDownloader());
    }
}
