package jp.eldeza.apli.didyoutakemedicine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Android host's part under Robolectric. It launches MainActivity as the
 * launcher does and prints the text and button of each row that its list shows. Not a test;
 * run it with mvn -q test -Dtest=LaunchMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		ListView listView = (ListView)((ViewGroup)content.getChildAt(0)).getChildAt(0);
		for(int row=0;row<listView.getChildCount();row++){
			View view = listView.getChildAt(row);
			System.out.println(((TextView)view.findViewById(R.id.tvMsg)).getText().toString().trim()
				+"  ["+((Button)view.findViewById(R.id.btnDel)).getText()+"]");
		}
	}
}
