// Stand-in for Google's oss-licenses library (play-services-oss-licenses), which no registry used
// by this build serves: a plain screen listing the libraries the app ships and their licences.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    // The libraries in pom.xml, with the licence each one's POM names
    private static final String[] LIBRARIES = {
            "AndroidX (activity, annotation, appcompat, cardview, collection, constraintlayout, "
                    + "coordinatorlayout, core, fragment, lifecycle, recyclerview, viewpager, viewpager2 and "
                    + "their support libraries)\nApache License 2.0",
            "Material Components for Android\nApache License 2.0",
            "Google Play services (maps, base, basement, tasks)\nAndroid Software Development Kit License",
            "logback-android\nApache License 2.0",
            "SLF4J API\nMIT License",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
