/*
 * Lets the user pick a .bin file from external storage and returns its absolute path to the
 * calling activity. onCreate sets up the list and then starts a background thread that walks the
 * storage directory tree. Each .bin file it finds is posted to the UI thread, which appends it
 * both to fileList and to the adapter. Tapping a row sends that file's path back as the result and
 * closes the activity.
 */
package com.fenlanix.update.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemBinActivity extends Activity implements AdapterView.OnItemClickListener{
	private String TAG = ItemBinActivity.class.getSimpleName();
	private ArrayAdapter<String> fileAdapter;//android提供的数组适配器
	private Context mContext;
	ArrayList<String> list = null;
	private List<File> fileList = new ArrayList<File>();
	String binPath = null;
	String str = null;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itempdf);
		
		mContext = this;

		init();
		// The adapter starts empty and gains one row per .bin file as the search finds them.
		fileAdapter = new ArrayAdapter<String>(this, R.layout.device_item);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(this);
		//搜索文件线程
		new Thread(){
			public void run(){
				onSearch();
			}
		}.start();
	}

	public void onSearch(){
		
		// The scan runs only when external storage is mounted; otherwise a toast is shown on the
		// UI thread.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdFile = Environment.getExternalStorageDirectory();//获取SDcard目录
			Log.i("mainactivity","zl --onSearch()----sdFile:" + sdFile.toString());
			getAllFiles(sdFile);//遍历所有文件，找到后缀为.bin的文件
			Log.i("mainactivity","zl --onSearch()----list.size2:" + list.size());
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ItemBinActivity.this, "SD卡不存在", Toast.LENGTH_SHORT).show();
					Log.i("mainactivity","qzf come here0 Environment.getExternalStorageState()="+Environment.getExternalStorageState());	
					}
			});
		}	
}
	private void getAllFiles(File root) {
		// listFiles returns null for an unreadable directory, so that branch is skipped and only
		// logged.
		final File[] files = root.listFiles();

		list = new ArrayList<String>();
		Log.i("mainactivity","zl --getAllFiles()----come here0");	
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {

					/**
					 * 若是目录，采用递归的方法遍历子目录　
					 */
					Log.i("mainactivity","zl --getAllFiles() f.isDirectory()----come here0");
					getAllFiles(f);
				} else {
					// The suffix match is case-sensitive, so "fw.BIN" is not listed.
					if(f.getAbsolutePath().endsWith(".bin")){
						/**
						 * 在UI线程中更新视图
						 */
						Log.i("mainactivity","zl --getAllFiles() f.getAbsolutePath().endsWith(\".bin\")----come here0");
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								// fileList and the adapter are appended together on the UI thread,
								// so row N always maps to fileList index N.
								fileList.add(f);
								fileAdapter.add(f.getName());	
								Log.i("mainactivity","zl --getAllFiles()----fileAdapter.add(f.getAbsolutePath()):" + f.getAbsolutePath());
							}
						});
					}
				}
			}
		} else {
			Log.i("mainactivity","zl --getAllFiles() files == null----come here0");
		}
	}


	private void init() {
		listView = (ListView) super.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
			// The row position indexes fileList directly.
			binPath = fileList.get(position).getAbsolutePath();

			//利用intent返回数据
			Intent intent = new Intent();
			//将数据封装在intent中，可以多次putExtra
			intent.putExtra("data_return",binPath);
			//返回值中添加一个结果码
			setResult(RESULT_OK,intent);
			
			//关闭ItemBinActivity（数据返回方）
			this.finish();
	}
}
