/*
 * Exercises the merge in mergeElement, which folds a previous market data snapshot into a new
 * incremental one, changing the new snapshot in place. Each test builds an old and a new snapshot
 * from entries made by createEntry. It then checks the entry count per side, and uses checkEntry
 * to check the price and quantity found at each depth position on the bid or offer side. The three
 * tests differ in the update action on the new entries: NEW, CHANGE and DELETE. Each test builds
 * four scenarios: no previous snapshot, a previous all-NEW book, a mix of NEW and CHANGE, and a
 * mix of NEW and DELETE. Most scenarios call mergeElement before checking.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.Arrays;
import java.util.Iterator;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

@RunWith(JUnit4.class)
public class ThrottledIncrementalMarketDataSnapshotTest {

  /**
   * Fixture quantities, built from decimal strings and used both for the input entries and for the
   * expected entries each test hands to checkEntry.
   */
  Quantity QTY_100 = Quantity.createQuantity("100");
  Quantity QTY_110 = Quantity.createQuantity("110");
  Quantity QTY_115 = Quantity.createQuantity("115");
  Quantity QTY_120 = Quantity.createQuantity("120");

  /**
   * Fixture prices; PRICE_7 appears on both bid and offer sides, so checkEntry tells entries apart
   * by side and depth position, not by price.
   */
  Price PRICE_5 = Price.createPrice("5");
  Price PRICE_6 = Price.createPrice("6");
  Price PRICE_7 = Price.createPrice("7");
  Price PRICE_10 = Price.createPrice("10");
  Price PRICE_11 = Price.createPrice("11");
    
  /**
   * For each old bid and then each old offer, finds the first new entry on the same side with the
   * same depth position. An old entry with no match is added to newMds. A matched new entry marked
   * DELETE is left alone. Any other matched new entry keeps its own price and quantity and takes
   * the old one's only where its own is null. oldMds is only read through its getters. Example:
   * old bids at positions 0 and 1 with new bids at 0 and 2 leave newMds with bids at 0, 1 and 2.
   */
  protected void mergeElement(MarketDataSnapshot oldMds, MarketDataSnapshot newMds) {
        
    // Only incremental snapshots are merged
    if (!SubscriptionType.INCREMENTAL().equals(newMds.getSubscriptionType())) {
      // Any other subscription type, including none, leaves newMds untouched; the constant sits on
      // the left of equals, so a null type on newMds returns here instead of throwing.
      return;
    }

    // If there is no old MDS do nothing 
    if (oldMds == null) {
      // With no previous snapshot the incremental entries stand as given, which is why every
      // scenario passing null expects exactly the counts and values it put in.
      return;
    }
        
    // Iterate over old snapshot
    for (MarketDataEntry oldBid : oldMds.getBidEntries()) {
          
      // Find corresponding new MD entry position
      MarketDataEntry newBidEntry = null;
      // Linear scan of the new bids for this old bid's depth position; inside the outer loop this
      // costs old count times new count comparisons per side.
      Iterator<MarketDataEntry> it = newMds.getBidEntries().iterator();
      // The loop stops at the first match, so if two new bids share a depth position only the
      // earlier one is ever merged with the old entry.
      while (it.hasNext() && newBidEntry == null) {
        MarketDataEntry e = it.next();
        if (oldBid.getDepthPosition() == e.getDepthPosition()) {
          newBidEntry = e; 
        }
      }
          
      // If not found add to the full snapshot
      if (newBidEntry == null) {
        // The old bid is added whatever its own update action is. The scan's iterator is not used
        // after this point, so adding to newMds here does not interfere with it.
        newMds.addBidEntry(oldBid);
      } else {
            
        // Do not merge a deleted entry
        if (UpdateAction.DELETE().equals(newBidEntry.getUpdateAction())) {
          // A DELETE keeps its own price and quantity instead of inheriting old values. Example
          // from deleteEntries: old bid 100@5 at position 0 meets a new DELETE with null fields at
          // position 0, so position 0 still has null price and quantity after the merge.
          continue;
        }

        // Missing price and quantity are taken from the old entry
        Price newPrice = newBidEntry.getPrice();
        // Price and quantity are filled separately, so an entry carrying only a new quantity keeps
        // the old price: new quantity 120 with null price over old 100@5 becomes 120@5.
        if (newPrice == null) {
          newBidEntry.setPrice(oldBid.getPrice());
        }
              
        // A null on the old entry is copied as null, so a field missing on both sides stays
        // missing.
        Quantity newQty = newBidEntry.getQuantity();
        if (newQty == null) {
          newBidEntry.setQuantity(oldBid.getQuantity());
        }
      }
    }
          
    // Iterate over old snapshot OFFERS
    for (MarketDataEntry oldOffer : oldMds.getOfferEntries()) {
          
      // Find corresponding new MD entry position
      MarketDataEntry newOfferEntry = null;
      // Same matching and filling as the bid loop above, run on the offer lists; bids are never
      // matched against offers, so a bid and an offer at the same depth position are independent.
      Iterator<MarketDataEntry> it = newMds.getOfferEntries().iterator();
      while (it.hasNext() && newOfferEntry == null) {
        MarketDataEntry e = it.next();
        if (oldOffer.getDepthPosition() == e.getDepthPosition()) {
          newOfferEntry = e; 
        }
      }
          
      // If not found add to the full snapshot
      if (newOfferEntry == null) {
        // Unmatched old offers are added to newMds whatever their update action, as with bids.
        newMds.addOfferEntry(oldOffer);
      } else {
        
        // Do not merge deleted entry
        if (UpdateAction.DELETE().equals(newOfferEntry.getUpdateAction())) {
          // continue moves to the next old offer, leaving the DELETE offer's own fields as they
          // are.
          continue;
        }

        // Missing price and quantity are taken from the old entry
        Price newPrice = newOfferEntry.getPrice();
        if (newPrice == null) {
          newOfferEntry.setPrice(oldOffer.getPrice());
        }
              
        Quantity newQty = newOfferEntry.getQuantity();
        if (newQty == null) {
          newOfferEntry.setQuantity(oldOffer.getQuantity());
        }
      }
    }
  }
  
  /**
   * Builds an entry through the message factory, then sets the depth position that mergeElement
   * and checkEntry match on and the update action that mergeElement tests for DELETE. Null qty and
   * px are passed straight through; the DELETE entries in the tests rely on that.
   */
  private MarketDataEntry createEntry(Quantity qty, Price px, int depthPosition, UpdateAction updateAction) {
    MarketDataEntry entry = STMessageFactory.newMarketDataEntry(qty, px, true);
    entry.setDepthPosition(depthPosition);
    entry.setUpdateAction(updateAction);
    
    return entry;
  }
  

    
  /**
   * NEW entries: first with no previous snapshot, then with previous snapshots whose unmatched
   * positions must be carried into the new one.
   */
  @Test
  public void newEntries() {
    
    // [+] Previous MDS is null
    MarketDataSnapshot oldMds = null;
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds = STMessageFactory.newMarketDataSnapshot();
    // Even with INCREMENTAL set, the null oldMds makes mergeElement return before it reads any
    // entry.
    newMds.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action NEW
    // [+] 2 New offers with update_action NEW
    MarketDataEntry newBid_0 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry newBid_1 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW());
    
    MarketDataEntry newOffer_0 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry newOffer_1 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    // The lists are set whole here, while later scenarios add entries one at a time; this
    // scenario's merge adds nothing because oldMds is null.
    newMds.setBidEntries(Arrays.asList(newBid_0, newBid_1));
    newMds.setOfferEntries(Arrays.asList(newOffer_0, newOffer_1));
    
    // [+] Merge current and previous
    mergeElement(oldMds, newMds);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds.getBidEntryCount());
    // Counts stay at 2 per side because nothing is merged in.
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds.getOfferEntryCount());
    
    // Expected entries are built afresh and matched by side and depth position; only their price
    // and quantity are compared.
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW()), newMds);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW()), newMds);
    
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW()), newMds);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds);
    
    
    // [+] Previous MDS is not null
    MarketDataSnapshot oldMds1 = STMessageFactory.newMarketDataSnapshot();
    // Previous book: bids 100@5 and 100@6 at positions 0 and 1, offers 110@10 and 110@11 at the
    // same positions.
    MarketDataEntry oldBid_0 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry oldBid_1 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW());
    
    MarketDataEntry oldOffer_0 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_1 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds1.setBidEntries(Arrays.asList(oldBid_0, oldBid_1));
    oldMds1.setOfferEntries(Arrays.asList(oldOffer_0, oldOffer_1));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds1 = STMessageFactory.newMarketDataSnapshot();
    // INCREMENTAL is what lets the merge run; without it newMds1 would keep only its 2 bids and 2
    // offers and the count asserts of 3 below would fail.
    newMds1.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action NEW
    // [+] 2 New offers with update_action NEW
    MarketDataEntry newBid_01 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW());
    // Position 2 has no old counterpart, so it stays as given; position 1 is left out so the merge
    // must supply it from the old book.
    MarketDataEntry newBid_2 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    MarketDataEntry newOffer_01 = createEntry(QTY_115, PRICE_7, 0, UpdateAction.NEW());
    MarketDataEntry newOffer_2 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds1.addBidEntry(newBid_01);
    newMds1.addBidEntry(newBid_2);
    newMds1.addOfferEntry(newOffer_01);
    newMds1.addOfferEntry(newOffer_2);
    
    // [+] Merge current and previous
    mergeElement(oldMds1, newMds1);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds1.getBidEntryCount());
    // Bid trace: old position 0 matches new 120@7, which has both fields and so keeps them; old
    // position 1 has no match and is added; together with new position 2 that makes 3. Offers
    // follow the same path.
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds1.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW()), newMds1);
    // Position 1 comes from the old snapshot: 100@6.
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds1);
    
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 0, UpdateAction.NEW()), newMds1);
    // Old offer 110@11 at position 1; new position 2 carries the same price and quantity, but the
    // two stay separate entries because their depths differ.
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds1);
      
    
    // [ ] Previous MDS bids & offers NEW and CHANGE
    MarketDataSnapshot oldMds2 = STMessageFactory.newMarketDataSnapshot();
    // mergeElement never reads update actions on old entries, so mixing CHANGE and NEW here
    // follows the same merge path as the all-NEW book above.
    MarketDataEntry oldBid_01 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.CHANGE());
    MarketDataEntry oldBid_11 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW());
    
    MarketDataEntry oldOffer_01 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_11 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.CHANGE());
    
    oldMds2.setBidEntries(Arrays.asList(oldBid_01, oldBid_11));
    oldMds2.setOfferEntries(Arrays.asList(oldOffer_01, oldOffer_11));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds2 = STMessageFactory.newMarketDataSnapshot();
    newMds2.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action NEW
    // [+] 2 New offers with update_action NEW
    MarketDataEntry newBid_02 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW());
    MarketDataEntry newBid_21 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    // The new offers start at position 1, so old offer 0 (110@10) is the unmatched one this time,
    // while old offer 1 is overridden by 115@7.
    MarketDataEntry newOffer_11 = createEntry(QTY_115, PRICE_7, 1, UpdateAction.NEW());
    MarketDataEntry newOffer_21 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds2.addBidEntry(newBid_02);
    newMds2.addBidEntry(newBid_21);
    newMds2.addOfferEntry(newOffer_11);
    newMds2.addOfferEntry(newOffer_21);
    
    // [+] Merge current and previous
    mergeElement(oldMds2, newMds2);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds2.getBidEntryCount());
    // Bids: old 0 matched, old 1 added, new 2 kept, 3 in all. Offers: old 0 added, old 1 matched,
    // new 2 kept, 3 in all.
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds2.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW()), newMds2);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW()), newMds2);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds2);
    
    // The position 0 offer is the added old entry; checkEntry searches by depth, so where it sits
    // in the list does not matter.
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW()), newMds2);
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 1, UpdateAction.NEW()), newMds2);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds2);
      
    
    // [ ] Previous MDS bids & offers NEW and DELETE
    MarketDataSnapshot oldMds3 = STMessageFactory.newMarketDataSnapshot();
    MarketDataEntry oldBid_02 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    // An old DELETE entry with null price and quantity.
    MarketDataEntry oldBid_12 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    MarketDataEntry oldOffer_02 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry oldOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds3.setBidEntries(Arrays.asList(oldBid_02, oldBid_12));
    oldMds3.setOfferEntries(Arrays.asList(oldOffer_02, oldOffer_12));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds3 = STMessageFactory.newMarketDataSnapshot();
    newMds3.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action NEW
    // [+] 2 New offers with update_action NEW
    MarketDataEntry newBid_03 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW());
    MarketDataEntry newBid_11 = createEntry(QTY_100, PRICE_5, 1, UpdateAction.NEW());
    
    MarketDataEntry newOffer_02 = createEntry(QTY_115, PRICE_7, 0, UpdateAction.NEW());
    MarketDataEntry newOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    newMds3.addBidEntry(newBid_03);
    newMds3.addBidEntry(newBid_11);
    newMds3.addOfferEntry(newOffer_02);
    newMds3.addOfferEntry(newOffer_12);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds3.getBidEntryCount());
    // The expected counts and values here equal the entries added to newMds3 above, one for one.
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds3.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW()), newMds3);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 1, UpdateAction.NEW()), newMds3);
    
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 0, UpdateAction.NEW()), newMds3);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds3);
  }
  
    
    
  /**
   * CHANGE entries: a new entry at a matched position keeps its own values, and unmatched old
   * positions are carried over.
   */
  @Test
  public void updateEntries() {
    
    // [+] Previous MDS is null
    MarketDataSnapshot oldMds = null;
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds = STMessageFactory.newMarketDataSnapshot();
    newMds.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action CHANGE
    // [+] 2 New offers with update_action CHANGE
    MarketDataEntry newBid_0 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.CHANGE());
    MarketDataEntry newBid_1 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE());
    
    MarketDataEntry newOffer_0 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.CHANGE());
    MarketDataEntry newOffer_1 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.CHANGE());
    
    // With oldMds null the merge below returns early, so the CHANGE entries pass through
    // unchanged.
    newMds.setBidEntries(Arrays.asList(newBid_0, newBid_1));
    newMds.setOfferEntries(Arrays.asList(newOffer_0, newOffer_1));
    
    // [+] Merge current and previous
    mergeElement(oldMds, newMds);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds.getBidEntryCount());
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 0, UpdateAction.CHANGE()), newMds);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE()), newMds);
    
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_10, 0, UpdateAction.CHANGE()), newMds);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.CHANGE()), newMds);
    
    
    // [+] Previous MDS is not null
    MarketDataSnapshot oldMds1 = STMessageFactory.newMarketDataSnapshot();
    // Same all-NEW previous book as in newEntries.
    MarketDataEntry oldBid_0 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry oldBid_1 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW());
    
    MarketDataEntry oldOffer_0 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_1 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds1.setBidEntries(Arrays.asList(oldBid_0, oldBid_1));
    oldMds1.setOfferEntries(Arrays.asList(oldOffer_0, oldOffer_1));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds1 = STMessageFactory.newMarketDataSnapshot();
    newMds1.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action CHANGE and NEW
    // [+] New offers with update_action CHANGE and NEW
    MarketDataEntry newBid_01 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.CHANGE());
    // A CHANGE at matched position 0 and a NEW at unmatched position 2; mergeElement treats both
    // alike since DELETE is the only action it singles out.
    MarketDataEntry newBid_2 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    MarketDataEntry newOffer_01 = createEntry(QTY_115, PRICE_7, 0, UpdateAction.CHANGE());
    MarketDataEntry newOffer_2 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds1.addBidEntry(newBid_01);
    newMds1.addBidEntry(newBid_2);
    newMds1.addOfferEntry(newOffer_01);
    newMds1.addOfferEntry(newOffer_2);
    
    // [+] Merge current and previous
    mergeElement(oldMds1, newMds1);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds1.getBidEntryCount());
    // Old position 1 is added to the two new entries on each side, giving 3.
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds1.getOfferEntryCount());
    
    // Both fields of the CHANGE are non-null, so neither is taken from the old 100@5.
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.CHANGE()), newMds1);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds1);
    
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 0, UpdateAction.CHANGE()), newMds1);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds1);
      
    
    // [+] Previous MDS bids & offers NEW and CHANGE
    MarketDataSnapshot oldMds2 = STMessageFactory.newMarketDataSnapshot();
    // Both old bids are CHANGE; as before, the merge does not read their action.
    MarketDataEntry oldBid_01 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.CHANGE());
    MarketDataEntry oldBid_11 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE());
    
    MarketDataEntry oldOffer_01 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_11 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.CHANGE());
    
    oldMds2.setBidEntries(Arrays.asList(oldBid_01, oldBid_11));
    oldMds2.setOfferEntries(Arrays.asList(oldOffer_01, oldOffer_11));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds2 = STMessageFactory.newMarketDataSnapshot();
    newMds2.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action CHANGE and NEW
    // [+] New offers with update_action CHANGE and NEW
    MarketDataEntry newBid_02 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.CHANGE());
    MarketDataEntry newBid_21 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    // New offers sit at 1 and 2: old offer 0 (110@10) is unmatched and added, and old offer 1 is
    // matched by the CHANGE 115@7.
    MarketDataEntry newOffer_11 = createEntry(QTY_115, PRICE_7, 1, UpdateAction.CHANGE());
    MarketDataEntry newOffer_21 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds2.addBidEntry(newBid_02);
    newMds2.addBidEntry(newBid_21);
    newMds2.addOfferEntry(newOffer_11);
    newMds2.addOfferEntry(newOffer_21);
    
    // [+] Merge current and previous
    mergeElement(oldMds2, newMds2);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds2.getBidEntryCount());
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds2.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.CHANGE()), newMds2);
    // The position 1 bid, 100@6, comes from the old snapshot.
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE()), newMds2);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds2);
    
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW()), newMds2);
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 1, UpdateAction.CHANGE()), newMds2);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds2);
      
    
    // [+] Previous MDS bids & offers NEW and DELETE
    MarketDataSnapshot oldMds3 = STMessageFactory.newMarketDataSnapshot();
    MarketDataEntry oldBid_02 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry oldBid_12 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    MarketDataEntry oldOffer_02 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry oldOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds3.setBidEntries(Arrays.asList(oldBid_02, oldBid_12));
    oldMds3.setOfferEntries(Arrays.asList(oldOffer_02, oldOffer_12));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds3 = STMessageFactory.newMarketDataSnapshot();
    newMds3.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action NEW and CHANGE
    // [+] New offers with update_action CHANGE and NEW
    MarketDataEntry newBid_03 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW());
    // This CHANGE 100@5 at position 1 sits over the old DELETE at position 1 in oldMds3.
    MarketDataEntry newBid_11 = createEntry(QTY_100, PRICE_5, 1, UpdateAction.CHANGE());
    
    MarketDataEntry newOffer_02 = createEntry(QTY_115, PRICE_7, 0, UpdateAction.CHANGE());
    MarketDataEntry newOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    newMds3.addBidEntry(newBid_03);
    newMds3.addBidEntry(newBid_11);
    newMds3.addOfferEntry(newOffer_02);
    newMds3.addOfferEntry(newOffer_12);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds3.getBidEntryCount());
    // The expected counts and values equal the four entries added to newMds3 above.
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds3.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW()), newMds3);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 1, UpdateAction.CHANGE()), newMds3);
    
    checkEntry(Side.SELL(), createEntry(QTY_115, PRICE_7, 0, UpdateAction.CHANGE()), newMds3);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds3);
  }
    
  /**
   * DELETE entries: a matched DELETE must keep its null price and quantity rather than inherit old
   * values.
   */
  @Test
  public void deleteEntries() {
    
    // [+] Previous MDS is null
    MarketDataSnapshot oldMds = null;
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds = STMessageFactory.newMarketDataSnapshot();
    newMds.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] 2 New bids with update_action DELETE
    // [+] 2 New offers with update_action DELETE
    MarketDataEntry newBid_0 = createEntry(null, null, 0, UpdateAction.DELETE());
    // DELETE entries are built with null quantity and price.
    MarketDataEntry newBid_1 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    MarketDataEntry newOffer_0 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry newOffer_1 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    newMds.setBidEntries(Arrays.asList(newBid_0, newBid_1));
    newMds.setOfferEntries(Arrays.asList(newOffer_0, newOffer_1));
    
    // [+] Merge current and previous
    mergeElement(oldMds, newMds);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds.getBidEntryCount());
    // With no previous snapshot both DELETE entries keep their null fields and the counts remain
    // 2.
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds.getOfferEntryCount());
    
    // assertEquals treats two nulls as equal, so a null expected price passes against a null found
    // price.
    checkEntry(Side.BUY(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds);
    checkEntry(Side.BUY(), createEntry(null, null, 1, UpdateAction.DELETE()), newMds);
    
    checkEntry(Side.SELL(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds);
    checkEntry(Side.SELL(), createEntry(null, null, 1, UpdateAction.DELETE()), newMds);
    
    
    // [+] Previous MDS is not null
    MarketDataSnapshot oldMds1 = STMessageFactory.newMarketDataSnapshot();
    MarketDataEntry oldBid_0 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry oldBid_1 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW());
    
    MarketDataEntry oldOffer_0 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_1 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds1.setBidEntries(Arrays.asList(oldBid_0, oldBid_1));
    oldMds1.setOfferEntries(Arrays.asList(oldOffer_0, oldOffer_1));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds1 = STMessageFactory.newMarketDataSnapshot();
    newMds1.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action DELETE and NEW
    // [+] New offers with update_action DELETE and NEW
    MarketDataEntry newBid_01 = createEntry(null, null, 0, UpdateAction.DELETE());
    // Position 0 is deleted and position 2 added; position 1 is absent from the update.
    MarketDataEntry newBid_2 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    MarketDataEntry newOffer_01 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry newOffer_2 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds1.addBidEntry(newBid_01);
    newMds1.addBidEntry(newBid_2);
    newMds1.addOfferEntry(newOffer_01);
    newMds1.addOfferEntry(newOffer_2);
    
    // [+] Merge current and previous
    mergeElement(oldMds1, newMds1);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds1.getBidEntryCount());
    // Bids: old 0 meets the DELETE and is skipped, old 1 is unmatched and added, new 2 stays, 3 in
    // all. Offers follow the same path.
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds1.getOfferEntryCount());
    
    // Null price and quantity show the merge did not fill the deleted position from the old 100@5.
    checkEntry(Side.BUY(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds1);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds1);
    
    checkEntry(Side.SELL(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds1);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds1);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds1);
      
    
    // [+] Previous MDS bids & offers NEW and CHANGE
    MarketDataSnapshot oldMds2 = STMessageFactory.newMarketDataSnapshot();
    MarketDataEntry oldBid_01 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.CHANGE());
    MarketDataEntry oldBid_11 = createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE());
    
    MarketDataEntry oldOffer_01 = createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW());
    MarketDataEntry oldOffer_11 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.CHANGE());
    
    oldMds2.setBidEntries(Arrays.asList(oldBid_01, oldBid_11));
    oldMds2.setOfferEntries(Arrays.asList(oldOffer_01, oldOffer_11));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds2 = STMessageFactory.newMarketDataSnapshot();
    newMds2.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action DELETE and NEW
    // [+] New offers with update_action DELETE and NEW
    MarketDataEntry newBid_02 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry newBid_21 = createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW());
    
    // The offer DELETE is at position 1 this time, so old offer 0 is carried over and old offer 1
    // is the one left unmerged.
    MarketDataEntry newOffer_11 = createEntry(null, null, 1, UpdateAction.DELETE());
    MarketDataEntry newOffer_21 = createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW());
    
    newMds2.addBidEntry(newBid_02);
    newMds2.addBidEntry(newBid_21);
    newMds2.addOfferEntry(newOffer_11);
    newMds2.addOfferEntry(newOffer_21);
    
    // [+] Merge current and previous
    mergeElement(oldMds2, newMds2);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 3, newMds2.getBidEntryCount());
    // Bids: old 0 skipped by the DELETE, old 1 added. Offers: old 0 added, old 1 skipped. Each
    // side ends with 3.
    Assert.assertEquals("OfferEntryCount does not match", 3, newMds2.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds2);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_6, 1, UpdateAction.CHANGE()), newMds2);
    checkEntry(Side.BUY(), createEntry(QTY_100, PRICE_5, 2, UpdateAction.NEW()), newMds2);
    
    // Offer 110@10 at position 0 is the carried-over old entry.
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_10, 0, UpdateAction.NEW()), newMds2);
    checkEntry(Side.SELL(), createEntry(null, null, 1, UpdateAction.DELETE()), newMds2);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 2, UpdateAction.NEW()), newMds2);
      
    
    // [+] Previous MDS bids & offers NEW and DELETE
    MarketDataSnapshot oldMds3 = STMessageFactory.newMarketDataSnapshot();
    MarketDataEntry oldBid_02 = createEntry(QTY_100, PRICE_5, 0, UpdateAction.NEW());
    MarketDataEntry oldBid_12 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    MarketDataEntry oldOffer_02 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry oldOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    oldMds3.setBidEntries(Arrays.asList(oldBid_02, oldBid_12));
    oldMds3.setOfferEntries(Arrays.asList(oldOffer_02, oldOffer_12));
    
    // [+] New MDS is incremental
    MarketDataSnapshot newMds3 = STMessageFactory.newMarketDataSnapshot();
    newMds3.setSubscriptionType(SubscriptionType.INCREMENTAL());
    
    // [+] New bids with update_action NEW and DELETE
    // [+] New offers with update_action DELETE and NEW
    MarketDataEntry newBid_03 = createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW());
    // This bid DELETE at position 1, like the offer DELETE at position 0 below, lines up with a
    // DELETE at the same position in oldMds3.
    MarketDataEntry newBid_11 = createEntry(null, null, 1, UpdateAction.DELETE());
    
    MarketDataEntry newOffer_02 = createEntry(null, null, 0, UpdateAction.DELETE());
    MarketDataEntry newOffer_12 = createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW());
    
    newMds3.addBidEntry(newBid_03);
    newMds3.addBidEntry(newBid_11);
    newMds3.addOfferEntry(newOffer_02);
    newMds3.addOfferEntry(newOffer_12);
    
    // [+] Assert Check
    Assert.assertEquals("BidEntryCount does not match", 2, newMds3.getBidEntryCount());
    // The expected counts and values equal the entries added to newMds3 above.
    Assert.assertEquals("OfferEntryCount does not match", 2, newMds3.getOfferEntryCount());
    
    checkEntry(Side.BUY(), createEntry(QTY_120, PRICE_7, 0, UpdateAction.NEW()), newMds3);
    checkEntry(Side.BUY(), createEntry(null, null, 1, UpdateAction.DELETE()), newMds3);
    
    checkEntry(Side.SELL(), createEntry(null, null, 0, UpdateAction.DELETE()), newMds3);
    checkEntry(Side.SELL(), createEntry(QTY_110, PRICE_11, 1, UpdateAction.NEW()), newMds3);
  }
  
  /**
   * Asserts that the side's entry list holds an entry at the expected depth position whose price
   * and quantity equal the expected ones; the expected entry's update action is not compared. Any
   * side other than BUY selects the offers.
   */
  private void checkEntry(Side side, MarketDataEntry expectedEntry, MarketDataSnapshot mds) {
    
    Iterator<MarketDataEntry> it;
    if (Side.BUY().equals(side)) {
      it = mds.getBidEntries().iterator();
    } else {
      it = mds.getOfferEntries().iterator();      
    }
    
    boolean found = false;
    MarketDataEntry foundEntry = null;
    // Stops at the first entry with that depth position, so when positions repeat only the earlier
    // entry is checked.
    while (it.hasNext() && !found) {
      MarketDataEntry e = it.next();
      if (e.getDepthPosition() == expectedEntry.getDepthPosition()) {
        found = true;
        foundEntry = e;
      }
    }
    
    if (found && foundEntry != null) {
      // Messages include the side and depth position, so a failure names which entry differs.
      Assert.assertEquals(side + " Price does not match on position: " + expectedEntry.getDepthPosition(), expectedEntry.getPrice(), foundEntry.getPrice());
      Assert.assertEquals(side + " Quantity does not match on position: " + expectedEntry.getDepthPosition(), expectedEntry.getQuantity(), foundEntry.getQuantity());
    } else {
      // Reached when no entry has the expected depth position, for example when an unmatched old
      // entry was not added to the new snapshot.
      Assert.fail(side + " Entry not found: " + expectedEntry);
    }
  }
}
