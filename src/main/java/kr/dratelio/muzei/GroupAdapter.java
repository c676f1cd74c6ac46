/*
 * Lists group categories for the details view. Each row shows the Category's name rather than its
 * toString, and is tagged with its Category so SuggestionClickListener can read the pick back from
 * the view.
 */
package kr.dratelio.muzei;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kr.dratelio.cache.Category;

class GroupAdapter extends ArrayAdapter<Category> {
  final InflikrMuzeiSettings settings;

  GroupAdapter(
      final InflikrMuzeiSettings settings, final Context context, final int resource,
      final List<Category> categoryItems) {
      super(context, resource, categoryItems);
      this.settings = settings;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
      // Built on super.getView, so drop-down rows use the constructor's layout, whose root must be
      // a TextView for the cast below.
      final View dropDownView = super.getView(position, convertView, parent);
      TextView textView = (TextView) dropDownView;
      Category item = getItem(position);
      textView.setText(item.name);
      dropDownView.setTag(item);
      return dropDownView;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      final View view = super.getView(position, convertView, parent);
      TextView textView = (TextView) view;
      Category item = getItem(position);
      // Group names are non-null, because loadCategories leaves unnamed categories out of
      // groupItems.
      textView.setText(item.name);
      view.setTag(item);
      return view;
    }
  }
