/*
 * Checks the settings methods on the wallpaper channel. The first test makes a series of updates
 * and reads them back through findOnePreferences. The second test watches Robolectric's alarm
 * shadow to show how the worker's alarm reacts to changes. An alarm is only replaced when the
 * interval or its unit changes while the worker is running.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Dart dart = new Dart();

    @Test
    public void updatedSettingsShowInThePreferences() throws Exception {
        assertEquals(true, dart.run("updateInterval", "interval", 30));
        assertEquals(true, dart.run("updateIntervalUnit", "intervalUnit", 2));
        assertEquals(true, dart.run("updateSelectionMode", "selectionMode", 1));
        assertEquals(true, dart.run("updateLockScreen", "lockScreen", false));
        // Every day starts on, so position 0 turns Sunday off. Position 6 is toggled twice, which
        // turns Saturday off and then on again; Monday is never touched.
        assertEquals(true, dart.run("updateDay", "position", 0));
        assertEquals(true, dart.run("updateDay", "position", 6));
        assertEquals(true, dart.run("updateDay", "position", 6));
        assertEquals(true, dart.run("updateSchedule", "fromHour", "08:00", "toHour", "20:30"));

        JsonObject preferences = dart.json("findOnePreferences").getAsJsonObject();
        assertEquals(30, preferences.get("interval").getAsInt());
        assertEquals(2, preferences.get("intervalUnit").getAsInt());
        assertEquals(1, preferences.get("selectionMode").getAsInt());
        assertFalse(preferences.get("lockScreen").getAsBoolean());
        assertFalse(preferences.get("sunday").getAsBoolean());
        assertTrue(preferences.get("monday").getAsBoolean());
        assertTrue(preferences.get("saturday").getAsBoolean());
        assertEquals("08:00", preferences.get("fromHour").getAsString());
        assertEquals("20:30", preferences.get("toHour").getAsString());

        // A call that throws, here for a missing argument, still answers its id.
        assertEquals(false, dart.run("updateInterval"));
    }

    @Test
    public void aChangedIntervalOrUnitReschedulesARunningWorker() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(true, dart.run("updateInterval", "interval", 20));
        // Before startWorker is called, an interval change schedules no alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // startWorker answers directly with true instead of with an id, so call() is used here
        // rather than run().
        dart.call("startWorker");
        ShadowAlarmManager.ScheduledAlarm started = alarms.peekNextScheduledAlarm();
        assertEquals(true, dart.run("updateInterval", "interval", 30));
        ShadowAlarmManager.ScheduledAlarm rescheduled = alarms.peekNextScheduledAlarm();
        // Each interval change replaces the alarm with a new one rather than adding a second.
        assertNotSame(started, rescheduled);
        assertEquals(true, dart.run("updateIntervalUnit", "intervalUnit", 1));
        assertNotSame(rescheduled, alarms.peekNextScheduledAlarm());
        // After a worker start and two reschedules, only one alarm is left pending.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
