/*
 * Keeps a log of the moments a medicine was taken and shows it as a list. The log lives in private
 * SharedPreferences as indexed string keys plus a count stored under "max". onCreate loads the
 * entries into TakeMs, one map per record with the newest first, and formats them into allLines.
 * Slot 0 of allLines is a null placeholder, so a list position equals its allLines index and its
 * TakeMs index plus one. dspIchiran rebuilds the whole list from allLines, and every change
 * rewrites all indexed keys from TakeMs before the list is redrawn or the activity finishes.
 */
package jp.eldeza.apli.didyoutakemedicine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

public class MainActivity extends Activity {
	private Window window = null;
	private Handler handler = null;
	private String tstMsg = null;
	private MainActivity context = null;
	private ArrayList<String> allLines = null;
	private  int delPos = 0;
	private ArrayList<Hashtable<String,String>> TakeMs = null;
	private SharedPreferences preferences = null;
	private  SharedPreferences.Editor editor = null;
	private LinearLayout ichiranLayout = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setTheme(android.R.style.Theme_Holo);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		context = MainActivity.this;
		handler = new Handler();
		
		
		//settings
		preferences = getSharedPreferences("didyoutakemedicine",Activity.MODE_PRIVATE);
		editor = preferences.edit();
		
		// 一覧作成
		allLines = new  ArrayList<String>(); 
		allLines.add(null); // インデックスとpos合わせるため
		TakeMs = new  ArrayList<Hashtable<String,String>>(); 
	
		// A missing "max" gives 0, so on a first launch or after a reset both loops are skipped
		// and only the header row is shown.
		int max =  preferences.getInt("max",0);
		
		if(max>0){
			// The first pass counts how many records share each year-month-day key. Missing fields
			// default to "0", so incomplete records fall into the same group.
			Hashtable<String,Integer> cnt = new Hashtable<String,Integer>(); 
			for(int idx=0;idx<max;idx++){
					String year =  preferences.getString("year"+idx,"0");
					String month =  preferences.getString("month"+idx,"0");
					String day =  preferences.getString("day"+idx,"0");
					Integer prev = cnt.get(year+"-"+month+"-"+day);
					int posCnt=1;
					if(prev!=null){
						posCnt=prev+1;
					}
					cnt.put(year+"-"+month+"-"+day,posCnt);
			}
			for(int idx=0;idx<max;idx++){
					String year =  preferences.getString("year"+idx,"0");
					String month =  preferences.getString("month"+idx,"0");
					String day =  preferences.getString("day"+idx,"0");
					String youbi =  preferences.getString("youbi"+idx,"");
					String hour =  preferences.getString("hour"+idx,"0");
					String minute =  preferences.getString("minute"+idx,"0");
					String second =  preferences.getString("second"+idx,"0");
					// Records are stored newest first, so the first record met for a date takes
					// that date's full count and each later one gets one less. For example, three
					// records on the same day at indices 0, 1 and 2 are labelled 3, 2 and 1. prev
					// is never null here because the first pass put every key.
					Integer prev = cnt.get(year+"-"+month+"-"+day);
					int _cnt = prev.intValue();
					cnt.put(year+"-"+month+"-"+day,_cnt-1);
					TakeMs.add( new Hashtable<String,String>() );							
					TakeMs.get(idx).put("year",year);		
					TakeMs.get(idx).put("month",month);		
					TakeMs.get(idx).put("day",day);		
					TakeMs.get(idx).put("youbi",youbi);		
					TakeMs.get(idx).put("hour",hour);		
					TakeMs.get(idx).put("minute",minute);		
					TakeMs.get(idx).put("second",second);		
					// Inserting at idx+1 places each line after the placeholder, which keeps each
					// allLines index equal to its TakeMs index plus one.
					allLines.add(idx+1,"　"+year+"年 "+month+"月 "+day+"日("+youbi+")"+"\n　"+hour+"時 "+minute+"分 "+second+"秒　【"+_cnt+"回目】"+"\n");
			}
			
		}
		dspIchiran();
    }
	@Override
	protected void onStart() {
		super.onStart();
	}
 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// window is captured here and used by onPause to drop the keep-screen-on flag, which
		// relies on the lifecycle running onResume before onPause.
		window = getWindow(); 
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onPause() {
		super.onPause();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Because the activity finishes on every pause, it never survives leaving the foreground,
		// and each return goes through onCreate and reloads from preferences.
		finish();
	}
 
	@Override
	protected void onStop() {
		super.onStop();
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
 
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Builds a fresh adapter, ListView and layout on each call and replaces the whole content
	 * view, so it must run after allLines changes. The adapter takes allLines in order, so row 0
	 * is the null placeholder, which getView renders as the header.
	 */
	private void dspIchiran(){
		ichiranLayout = new LinearLayout(MainActivity.this); 
		ichiranLayout.setOrientation(LinearLayout.VERTICAL); 
		ichiranLayout.setGravity(Gravity.TOP);
		ichiranLayout.setScrollbarFadingEnabled(false);
		
		IchiranArrayAdapter adapter = new IchiranArrayAdapter(this,R.layout.listview);
		
		for(int idx=0;idx<allLines.size();idx++){
			adapter.add(allLines.get(idx));
		}
		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		ichiranLayout.addView(listView);

		setContentView(ichiranLayout);
	}
	/**
	 * pos is a list position of at least 1, so the record removed is TakeMs[pos-1]. It is first
	 * stored in delPos, which the OK listener copies into its own field when the listener is
	 * built.
	 */
	private void dspDialogDelItem(final int pos){
		this.delPos = pos;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setTitle("削除確認");
		alertDialogBuilder
			.setMessage("この項目を削除します。\nよろしいですか？")
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				private int  pos = delPos;
				public void onClick(DialogInterface dialog,int which){
					allLines.clear();
					allLines.add(null);
					TakeMs.remove(pos-1); //-1 null分
					int max = TakeMs.size();
					
					// Rewrites keys 0 to max-1 from the shortened list. The old last index keeps
					// its keys, but no load reads past "max".
					for(int idx=0;idx<max;idx++){
						String year = TakeMs.get(idx).get("year");
						String month = TakeMs.get(idx).get("month");
						String day = TakeMs.get(idx).get("day");
						String youbi = TakeMs.get(idx).get("youbi");
						String hour = TakeMs.get(idx).get("hour");
						String minute = TakeMs.get(idx).get("minute");
						String second = TakeMs.get(idx).get("second");
						editor.putString("year"+idx,year);
						editor.putString("month"+idx,month);
						editor.putString("day"+idx,day);
						editor.putString("youbi"+idx,youbi);
						editor.putString("hour"+idx,hour);
						editor.putString("minute"+idx,minute);
						editor.putString("second"+idx,second);
					}
					editor.putInt("max",max);
					// The recount below reads the values back from preferences, so they are
					// committed first.
					editor.commit();
					// Recomputes the per-day labels as onCreate does, because removing a record
					// shifts the counts of the others on its date. For example, deleting the
					// middle one of three same-day records leaves two records labelled 2 and 1.
					Hashtable<String,Integer> cnt = new Hashtable<String,Integer>(); 
					for(int idx=0;idx<max;idx++){
							String year = preferences.getString("year"+idx,"0");
							String month = preferences.getString("month"+idx,"0");
							String day = preferences.getString("day"+idx,"0");
							Integer prev = cnt.get(year+"-"+month+"-"+day);
							int posCnt=1;
							if(prev!=null){
								posCnt=prev+1;
							}
							cnt.put(year+"-"+month+"-"+day,posCnt);
					}
					for(int idx=0;idx<max;idx++){
						String year =  preferences.getString("year"+idx,"0");
						String month =  preferences.getString("month"+idx,"0");
						String day =  preferences.getString("day"+idx,"0");
						String youbi =  preferences.getString("youbi"+idx,"");
						String hour =  preferences.getString("hour"+idx,"0");
						String minute =  preferences.getString("minute"+idx,"0");
						String second =  preferences.getString("second"+idx,"0");
						Integer prev = cnt.get(year+"-"+month+"-"+day);
						int _cnt = prev.intValue();
						cnt.put(year+"-"+month+"-"+day,_cnt-1);
						allLines.add(idx+1,"　"+year+"年 "+month+"月 "+day+"日("+youbi+")"+"\n　"+hour+"時 "+minute+"分 "+second+"秒　【"+_cnt+"回目】"+"\n");
					}
					showToastMessage("削除しました");
					dspIchiran();

				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
				}
			})
			.show();
	}
	/**
	 * Empties the in-memory lists and clears every preference key, including "max", so the next
	 * load finds no records.
	 */
	private void dspDialogReset(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setTitle("リセット確認");
		alertDialogBuilder
			.setMessage("リセットします。\nよろしいですか？")
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					// A new list replaces allLines, again with the null placeholder at slot 0, so
					// positions keep lining up with the adapter.
					allLines = new  ArrayList<String>(); 
					allLines.add(null); // インデックスとpos合わせるため
					TakeMs.clear(); 
					editor.clear().commit();
					showToastMessage("リセットしました");
					dspIchiran();

				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
				}
			})
			.show();
	}
	/**
	 * Stores the text in tstMsg and posts the toast to the handler created in onCreate. The
	 * runnable reads the field when it runs, not when it is posted.
	 */
	private void showToastMessage(String tstMsg){
		this.tstMsg = tstMsg;
		handler.post(new Runnable() { 
			 public void run() { 
				Toast.makeText(context,MainActivity.this.tstMsg  ,Toast.LENGTH_SHORT).show();
			 } 
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids Menu.FIRST and Menu.FIRST+1 are the ones matched in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST+0, Menu.NONE,"プライバシーポリシー");
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE,"SampleSoft Home Page");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items replace the list with the main layout and load a page into its WebView, and
		// only the second one enables JavaScript. The list is not restored here.
		switch (item.getItemId()) {
			case Menu.FIRST+0:
				setContentView(R.layout.main);
				WebView webView0 = (WebView)findViewById(R.id.webview);
				webView0.loadUrl("https://apli.samplesoft.example/android_appli/ex/privacy_policy.html");
				break;
			case Menu.FIRST+1:
				setContentView(R.layout.main);
				WebView webView1 = (WebView)findViewById(R.id.webview);
				webView1.getSettings().setJavaScriptEnabled(true);
				webView1.loadUrl("https://apli.samplesoft.example/home/");
				break;
		}
		return true;
	}
	
	/** メニューが表示される直前に呼び出される */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the menu shown as it was built in onCreateOptionsMenu.
		return true;
	}

//一覧表示用カスタムアダプタ
private class IchiranArrayAdapter extends ArrayAdapter<String>{
	private LayoutInflater inflater; 
	private int layout;
	/**
	 * selPos carries the position of the row being bound into the listener built right after it,
	 * which copies the value into its own pos field at construction time.
	 */
	private int selPos = 0;
	/**
	 * The adapter starts empty, and dspIchiran fills it through add in allLines order.
	 */
	public IchiranArrayAdapter(Context context, int layout) { 
		super(context, layout); 
		this.inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.layout = layout; 
	}
	@Override
	public void add(String item){
		super.add(item);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row is reused when one is given, so each branch below must reset every
		// property it sets, including the text's click listener.
		if (convertView == null) { 
			convertView = inflater.inflate(this.layout,null); 
		} 
		// Position 0 holds the null placeholder and is shown as the header: its button opens the
		// reset dialog and its text records a dose.
		if(position==0){
				selPos = position;
				((Button)convertView.findViewById(R.id.btnDel)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
				((Button)convertView.findViewById(R.id.btnDel)).setText("リセット");
				((Button)convertView.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener(){
					private int pos =  selPos;
					public void onClick(View view){
						dspDialogReset();
					}				
				});

				((TextView)convertView.findViewById(R.id.tvMsg)).setText("〔薬を飲んだら【ココ】を押す〕");
				((TextView)convertView.findViewById(R.id.tvMsg)).setGravity(Gravity.CENTER);
				((TextView)convertView.findViewById(R.id.tvMsg)).setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						// A single OneTime snapshot supplies every field, so all the parts come
						// from the same instant.
						OneTime oneTime = new OneTime();
						int year = oneTime.getYear();
						int month = oneTime.getMonth();
						int day = oneTime.getDay();
						String youbi = oneTime.getYoubi();
						int hour = oneTime.getHour();
						int minute = oneTime.getMinute();
						int second = oneTime.getSecond();
						
						// The new record goes to index 0 of TakeMs and index 1 of allLines, which
						// keeps the newest first and preserves the placeholder offset.
						TakeMs.add(0, new Hashtable<String,String>() );		
						TakeMs.get(0).put("year",year+"");		
						TakeMs.get(0).put("month",month+"");		
						TakeMs.get(0).put("day",day+"");		
						TakeMs.get(0).put("youbi",youbi);		
						TakeMs.get(0).put("hour",hour+"");		
						TakeMs.get(0).put("minute",minute+"");		
						TakeMs.get(0).put("second",second+"");		
						
						allLines.add(1,"　"+year+"年 "+month+"月 "+day+"日("+youbi+")"+"\n　"+hour+"時 "+minute+"分 "+second+"秒　【0回目】"+"\n");
						
						// All records are rewritten because inserting at 0 shifts every stored
						// index up by one.
						int max = TakeMs.size();
						for(int idx=0;idx<max;idx++){
							editor.putString("year"+idx,TakeMs.get(idx).get("year"));
							editor.putString("month"+idx,TakeMs.get(idx).get("month"));
							editor.putString("day"+idx,TakeMs.get(idx).get("day"));
							editor.putString("youbi"+idx,TakeMs.get(idx).get("youbi"));
							editor.putString("hour"+idx,TakeMs.get(idx).get("hour"));
							editor.putString("minute"+idx,TakeMs.get(idx).get("minute"));
							editor.putString("second"+idx,TakeMs.get(idx).get("second"));
						}
						editor.putInt("max",max);
						editor.commit();
						showToastMessage("薬を飲んだ時間を記録しました");
						// The activity ends right after saving, and onCreate rebuilds every count
						// label from the stored records when the activity is next created.
						finish();
					}
				});
		}else{
				// Rows from position 1 on show allLines[position], with a delete button bound to
				// that position.
				selPos = position;
				((Button)convertView.findViewById(R.id.btnDel)).setEnabled(true);
				((Button)convertView.findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
				((Button)convertView.findViewById(R.id.btnDel)).setText("削除");
				((Button)convertView.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener(){
					private int pos =  selPos;
					public void onClick(View view){
						dspDialogDelItem(pos);
					}				
				});
				((TextView)convertView.findViewById(R.id.tvMsg)).setGravity(Gravity.LEFT);
				// 再利用されたビューに残る記録用リスナーを外す
				((TextView)convertView.findViewById(R.id.tvMsg)).setOnClickListener(null);
				((TextView)convertView.findViewById(R.id.tvMsg)).setText(""+allLines.get(position));
			
		}
		return convertView; 
	} 
}
}
