package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.parse.ParseReset;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    static void storeOnAir(String name, boolean goToOnDemand) {
        OnAir onAir = new OnAir();
        onAir.setName(name);
        onAir.setGoToOnDemand(goToOnDemand);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(onAir));
    }

    @Test
    public void startsWithTheBar() {
        storeOnAir("Morning Show", false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("MORNING SHOW", ((TextView) activity.findViewById(R.id.onAirTextView)).getText().toString());
    }
}
