// Stand-in for ConvenientBanner 2.0's com.bigkoo.convenientbanner.listener.OnItemClickListener
// (the library is served by no registry): told the position of the page clicked.
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {

    void onItemClick(int position);
}
