package com.jalvirio.scan;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 文件名输入框的监听：去掉文件名中不能用的字符。
 */
public class SearchWather implements TextWatcher {

	private static final String NOT_IN_NAME = "[\\\\/:*?\"<>|\\r\\n\\t]";
	private final EditText editText;

	public SearchWather(EditText editText) {
		this.editText = editText;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String name = text.replaceAll(NOT_IN_NAME, "");
		if (!name.equals(text)) {
			editText.setText(name);
			editText.setSelection(name.length());
		}
	}
}
