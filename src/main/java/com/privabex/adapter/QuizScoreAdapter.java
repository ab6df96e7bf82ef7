/*
 * Lists past quiz results, one row per score, showing its date and its score in the quizscore
 * layout. Rows are reused through a holder kept in the view tag, and the constructor's list
 * supplies both getCount and getView.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.Score;

import java.util.List;

public class QuizScoreAdapter extends ArrayAdapter<Score> {
	private final Activity context;
	private final List<Score> mitemdata;
	
	private class ViewHolder {
		public TextView quizDate;
		public TextView quizScore;
	}
	
	public QuizScoreAdapter(Activity context, List<Score> itemdata) {
		super(context, R.layout.quizscore,itemdata);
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
		// Inflates and tags a new row only when the list view passes none to reuse.
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			rowView= inflater.inflate(R.layout.quizscore, null);
			holder.quizDate = (TextView) rowView.findViewById(R.id.textViewQuizDate);
			holder.quizScore=  (TextView) rowView.findViewById(R.id.textViewQuizScore);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		final Score objectItem = this.mitemdata.get(position);
		
		// Null entries skip the update; the score is printed with Float.toString, so 8 shows as
		// "8.0".
		if (objectItem != null) {
			holder.quizScore.setText(Float.toString(objectItem.getQuizScore()));
			holder.quizDate.setText(objectItem.getQuizDate());
		}

		return rowView;
	}
}
