package jp.co.obranix.framework.iab;

import java.util.ArrayList;
import java.util.List;

// The purchases the store says the user owns.
public class Inventory
{
    final List<Purchase> purchases_ = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases()
    {
        return purchases_;
    }
}
