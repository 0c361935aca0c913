/*
 * Swaps whatever fragment occupies the frame_container view for a given one, tagged
 * "_FRAGMENT_TAG".
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.ViewIds;

public class FragmentSwapper extends AppCompatActivity {

    public void replaceFragment(Fragment fragment, Context context){
        // The context is cast to AppCompatActivity, so any other context throws
        // ClassCastException.
        FragmentTransaction fragmentTransaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ViewIds.frame_container, fragment, "_FRAGMENT_TAG");
        // commit() schedules the replacement rather than running it immediately.
        fragmentTransaction.commit();

    }
}
