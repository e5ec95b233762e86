/*
 * Filters IdolModel entries by a case-insensitive substring match on nickname or username and
 * hands the matches to a SearchListAdapter. Both filtering and publishing use the same
 * filteredIdolList, which is cleared at the start of every run, so each result holds only the
 * latest query's matches.
 */
package com.ixlebex.idolinkz.adapter;

import android.widget.Filter;

import com.ixlebex.idolinkz.model.IdolModel;

import java.util.ArrayList;

public class FilterCategory extends Filter {

    private ArrayList<IdolModel> idolList;
    private ArrayList<IdolModel> filteredIdolList;
    private SearchListAdapter adapter;

    public FilterCategory(ArrayList<IdolModel> contactList, SearchListAdapter adapter) {
        this.adapter = adapter;
        this.idolList=contactList;
        this.filteredIdolList=new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        filteredIdolList.clear();
        final FilterResults results = new FilterResults();

        // The query is lowercased once; an empty query matches every item, because every string
        // contains the empty string.
        charSequence = charSequence.toString().toLowerCase();
        for (IdolModel item : idolList) {
            // Item text is lowercased and trimmed, and the query lowercased, so the match ignores case.
            if ( item.getNickname().toLowerCase().trim().contains(charSequence) ) {
                filteredIdolList.add(item);
            } else if ( item.getUsername().toLowerCase().trim().contains(charSequence) ) {
                filteredIdolList.add(item);
            }
        }
        results.values = filteredIdolList;
        results.count = filteredIdolList.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // Passes the shared list rather than filterResults.values; here both refer to the same
        // list.
        adapter.setList(filteredIdolList);
        adapter.notifyDataSetChanged();
    }
}
