/*
 * Edits the server address and port kept in the private "config" preferences as ServerAddress and
 * ServerPort. onCreate fills both fields from the stored values, Save checks them and writes both
 * before closing, and Cancel closes without writing.
 */
package com.renvivo.client;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivo.client31.R;

public class ServerConfigDialog extends Dialog {
	EditText inputAdderss;
	EditText inputPort;
	public void showError(String msg) {
    	Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.BOTTOM, 0, 0);
    	toast.show();
	}
	/**
	 * Returns value as an int, or defaltInt when parsing throws for any reason, such as empty,
	 * null, non-digit or out-of-range text: "8080" gives 8080, and "80a" with default -1 gives -1.
	 */
	public static int strToInt(String value,int defaltInt){
		try{
			defaltInt = Integer.valueOf(value);
		} catch (Exception e) {
			
		}
		return defaltInt;
	}

	public ServerConfigDialog(Context context) {
		super(context,android.R.style.Theme_Light);
	}
	/**
	 * Moves focus to v and asks the input method to show the soft keyboard for it.
	 */
	public void setFocus(TextView v)
	{
		v.requestFocus();
		InputMethodManager inputManager =(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(v, 0); 
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_serverconfig);
        inputAdderss = (EditText)findViewById(R.id.txtAddress);
        inputPort = (EditText)findViewById(R.id.txtPort);
    	SharedPreferences pref = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    	inputAdderss.setText(pref.getString("ServerAddress", ""));
    	// With no saved port the field shows 0, which Save rejects.
    	inputPort.setText(String.valueOf(pref.getInt("ServerPort", 0)));
    	Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    	Button btnSave = (Button)findViewById(R.id.btnSave);
    	btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txtAddress =	inputAdderss.getText().toString();
				String txtPort =	inputPort.getText().toString();
				// Empty fields are caught before parsing, so each one gets its own message and
				// focus.
				if(txtAddress.length() == 0){
					showError("请输入服务器地址.");
					setFocus(inputAdderss);
					return;
				}
				if(txtPort.length() == 0){
					showError("请输入服务器端口.");
					setFocus(inputPort);
					return;
				}
				// Unparsable text maps to -1, so one check rejects it along with 0, negative
				// numbers and numbers past the last port.
				int nPort = strToInt(txtPort,-1);
				if(nPort <= 0 || nPort > 65535){
					showError("请输入服务器端口.");
					// Unlike setFocus, this only moves focus and does not ask for the keyboard.
					inputPort.requestFocus();
					return;
				}
						
				SharedPreferences pref = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("ServerPort", nPort);
				editor.putString("ServerAddress", txtAddress);
				// commit writes both values together before the dialog closes.
				editor.commit();
				dismiss();
			}
		});



		// The address field gets focus and the keyboard 300 ms after onCreate rather than at once.
		new Handler().postDelayed(
				new Runnable() {
					public void run() {
						setFocus(inputAdderss);
					}
				},
				300
		);			    	
	}
}
