package com.velrotor.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The plug-in's start: the app and its page under Robolectric, the host's part done by UniHost,
 * then the JS calls of the file named by -Dcalls, one JSON line printed for each return value,
 * callback call and component event.
 * mvn -B test -Dtest=PluginStart -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=<file>");
        }
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        UniHost host = new UniHost(page, line -> System.out.println(JSON.toJSONString(line)));
        host.start();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            try {
                host.run(call);
            } catch (Exception e) {
                JSONObject line = new JSONObject(true);
                line.put("call", i);
                line.put("error", String.valueOf(e));
                System.out.println(line.toJSONString());
            }
        }
    }
}
