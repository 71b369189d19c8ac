/*
 * Stands in for the Unity host and runs one public static NativeUtils method, named by the call
 * property, inside a Robolectric Activity. It first makes that Activity
 * UnityPlayer.currentActivity and gives the first MediaStore image row an output stream. It then
 * splits the args property on commas and picks the first static method whose name and argument
 * count match. Each byte[] parameter gets the bytes of the named file. After the call it prints
 * the return value and any Activity that was started, including the intent wrapped inside a
 * chooser.
 */
package com.dallenex.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity host's part and calls one method of NativeUtils as the game's scripts do:
 * mvn -q test -Dtest=HostExample -Dcall=MethodName -Dargs=first,second
 * A byte[] parameter gets the bytes of the file that its argument names.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void call() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub's currentActivity stays null until this assignment, so it must come before the
        // reflective call.
        UnityPlayer.currentActivity = activity;
        // The gallery takes the bytes of the first image row, as SaveBytesToCameraRoll writes them.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());

        String name = System.getProperty("call");
        String args = System.getProperty("args", "");
        // The limit -1 keeps trailing empty strings, so "a," gives two arguments, "a" and "". An
        // empty property gives zero arguments, not one empty one.
        String[] given = args.isEmpty() ? new String[0] : args.split(",", -1);

        for (Method method : NativeUtils.class.getMethods())
        {
            // getMethods returns methods in no set order, so when two overloads share a name and
            // argument count, either may be the one invoked.
            if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(name)
                    || method.getParameterCount() != given.length)
                continue;

            Object[] values = new Object[given.length];
            for (int i = 0; i < given.length; i++)
                values[i] = method.getParameterTypes()[i] == byte[].class ? Files.readAllBytes(Paths.get(given[i])) : given[i];

            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class)
                System.out.println("Returned: " + result);

            // getNextStartedActivity removes the intent it returns, and only the first started
            // intent is printed.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null)
            {
                System.out.println("Started: " + started);
                // A chooser carries the real offer in EXTRA_INTENT; for any other intent this is
                // null and nothing more is printed.
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                if (inner != null)
                    System.out.println("Chooser offers: " + inner + " " + inner.getData() + " " + inner.getExtras());
            }
            return;
        }
        // Also reached when the call property is unset, because equals(null) never matches a
        // method name.
        throw new IllegalArgumentException("NativeUtils has no public static method " + name + " taking " + given.length + " arguments");
    }
}
