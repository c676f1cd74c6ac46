/*
 * Adapts a list of Comment objects to InflikrCommentView rows, reusing recycled views and
 * inflating the comment layout only when none is given. A null list shows as empty.
 */
package kr.dratelio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.googlecode.lantevel.photos.comments.Comment;

import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.view.InflikrCommentView;

public class CommentAdapter extends BaseAdapter {

	private List<Comment> comments;
	private LayoutInflater inflater;

	public CommentAdapter(List<Comment> comments) {
		this.comments = comments;
	}

	@Override
	public int getCount() {
		// Counting a null list as zero keeps the list from calling getItem on it.
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the hash of the comment's id string, so two comments may share an ID.
		return comments.get(position).getId().hashCode() ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is taken from the app context on the first getView and then reused.
		if (inflater == null) {
			inflater = (LayoutInflater) InflikrApp.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		InflikrCommentView view = null;
		if (convertView == null) {
			view = (InflikrCommentView) inflater.inflate(R.layout.comment, parent,
					false);
		} else {
			// Recycled views come from this adapter's single view type, so the cast holds.
			view = (InflikrCommentView) convertView;
		}
		view.setComment((Comment) getItem(position));
		return view;
	}

}
