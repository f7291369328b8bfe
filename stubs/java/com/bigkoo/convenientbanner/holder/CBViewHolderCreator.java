// Stand-in for ConvenientBanner 2.0's com.bigkoo.convenientbanner.holder.CBViewHolderCreator (the
// library is served by no registry): makes one Holder per page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H extends Holder> {

    H createHolder();
}
