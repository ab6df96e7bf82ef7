/*
 * Shows each practice answer as two percentages, the user's answer and the correct one, in rows of
 * the quizanswer layout. Rows are reused through a holder kept in the view tag, and the list
 * passed to the constructor supplies both getCount and getView.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.Practice;

import java.util.List;

public class QuizAnswerAdapter extends ArrayAdapter<Practice> {
	private final Activity context;
	private final List<Practice> mitemdata;
	
	private class ViewHolder {
		public TextView userAnswer;
		public TextView correctAnswer;
	}
	
	public QuizAnswerAdapter(Activity context, List<Practice> itemdata) {
		super(context, R.layout.quizanswer,itemdata);
		this.context = context;
		this.mitemdata = itemdata;      
	}
	
	@Override
	public int getCount() {
		return mitemdata.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView= convertView;
		// Builds and tags a new row only when the list view passes none to reuse.
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			rowView= inflater.inflate(R.layout.quizanswer, null);
			holder.userAnswer = (TextView) rowView.findViewById(R.id.textViewUserAnswer);
			holder.correctAnswer=  (TextView) rowView.findViewById(R.id.textViewCorrectAnswer);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		final Practice objectItem = this.mitemdata.get(position);
		
		// Null entries skip the text update; otherwise Float.toString followed by "%" turns 75.5
		// into "75.5%" and 80 into "80.0%".
		if (objectItem != null) {
			holder.userAnswer.setText(Float.toString(objectItem.getUserAnswer())+"%");
			holder.correctAnswer.setText(Float.toString(objectItem.getCorrectAnswer())+"%");
		}

		return rowView;
	}
}
