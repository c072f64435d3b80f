/*
 * Fetches a device contact's display name and phone numbers from the Android contacts provider by
 * lookup key, caching each result in a static map. getContactDetails reuses a cached entry or
 * calls lookupNumber and records the result through updatePreferred. It then moves the caller's
 * preferred number, or failing that the last mobile number, to the front of the list, which
 * getPreferredNum returns. The reorder changes the cached instance itself, so later hits see it.
 */
package com.zenrenex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Container of a device contact's basic details.
 *
 */
public class ContactDetails {
	
	private static final String TAG = "zenrenex.ContactDetails";

	/**
	 * Keyed by lookup key; a snd() of TRUE forces a fresh query on the next request, but
	 * updatePreferred always stores false. Weak keys let an entry drop once its key string is no
	 * longer referenced elsewhere.
	 */
	private static Map<String, Ii<ContactDetails, Boolean>> lookups = new WeakHashMap<String, Ii<ContactDetails, Boolean>>();
	
	public static void clearLookups(){
		lookups.clear();
	}
	
	private long id;
	private String name;
	private List<Ii<String, Integer>> nums = new ArrayList<Ii<String,Integer>>();
	private static int totalRequests = 0;
	private static int totalHits = 0;

	/* To be used for lookups where the type doesn't matter. */
	public static final Integer ANY_TYPE = Integer.MAX_VALUE;

	private static final String [] LOOKUP_NAME_PROJ = new String[] {
	        Contacts.DISPLAY_NAME,
	};

	/**
	 * Phone-row projection: the contact's name plus each number and its type code.
	 */
	private static final String [] LOOKUP_DISPLAY_PROJ = new String[] {
        Contacts.DISPLAY_NAME,
        Phone.NUMBER,
        Phone.TYPE
	};

	public ContactDetails(final long pId, final String pName) {
		this.id = pId;
		this.name = pName;
		// A null name is stored as empty so getName never returns null.
		if(this.name == null){
			this.name = "";
		}
	}
	
	public void add(final Ii<String,Integer> pNum){
		nums.add(pNum);
	}
	
	public String getName(){
		return name;
	}

	public List<Ii<String,Integer>> getNums(){
		return nums;
	}

	public long getId() {
		return id;
	}
	
	public static ContactDetails getContactDetails(final Context ctx, final String lookupKey, final Ii<String,Integer> preferredNum){
		
		if(lookupKey == null){
			return null;
		}
		
		totalRequests++;
		
		ContactDetails lookupVal;

		// A cached entry not flagged TRUE counts as a hit; otherwise the provider is queried and
		// the result cached, even when it is null.
		if(lookups.containsKey(lookupKey)){
			final Ii<ContactDetails, Boolean> lookupCouple = lookups.get(lookupKey);
			
			if(lookupCouple.snd()){
				lookupVal = lookupNumber(ctx, lookupKey);
				updatePreferred(lookupKey, lookupVal);
			} else{
				totalHits++;
				lookupVal = lookupCouple.fst();
			}
		} else{
			lookupVal = lookupNumber(ctx, lookupKey);
			updatePreferred(lookupKey, lookupVal);
		}
		

		Log.v(TAG, "getContactDetails: hits " + totalHits + " requests " + totalRequests + " ratio " + ((double)totalHits * 100.0 / (double)totalRequests));

		if(lookups.containsKey(lookupKey) && lookups.get(lookupKey).snd() != Boolean.TRUE){
			// A null result is treated as an empty list, so findBestNum gives -1 and nothing
			// moves.
			final List<Ii<String,Integer>> prefNums = (lookupVal == null ? Collections.<Ii<String,Integer>>emptyList() : lookupVal.getNums());
			
			final int oldPrefPos = findBestNum(preferredNum, prefNums);
			
			// Move the best match to the front of the list.
			if(oldPrefPos != -1){
				// E.g. numbers [A, B, C] with B matched at index 1 become [B, A, C].
				final Ii<String,Integer> oldPref = prefNums.get(oldPrefPos);
				prefNums.remove(oldPrefPos);
				prefNums.add(0, oldPref);
			} 
			
			return lookupVal;
		} else{
			Log.e(TAG, "lookup couple is stale after lookup for " + lookupKey);
			
			return null;
		}
	}
	
	/**
	 * Relies on the reordering in getContactDetails: the first number is the preferred match, else
	 * the last mobile, else the list's original first.
	 */
	public static Ii<String, Integer> getPreferredNum(final Context pCtx, final String pLookupKey, final Ii<String,Integer> preferredNum){
		final ContactDetails deets = getContactDetails(pCtx, pLookupKey, preferredNum);
		
		if(deets != null){
			final List<Ii<String,Integer>> nums = deets.getNums();
			
			if(nums != null && nums.size() > 0){
				return nums.get(0);
			} else{
				return null;
			}
		} else{
			return null;
		}
	}

	/**
	 * Returns the position of the number matching preferredNum, else the position
	 * of the last mobile number, else -1.
	 */
	private static int findBestNum(final Ii<String, Integer> preferredNum, final List<Ii<String, Integer>> prefNums) {
		// Index of the last TYPE_MOBILE entry; used only if no entry matches the request.
		int genPos = -1;
		
		for(int i = 0; i < prefNums.size(); i++){
			final Ii<String, Integer> numDeets = prefNums.get(i);

			// An entry with a null number is skipped when the request is null, or has a null
			// number and ANY_TYPE.
			if(numDeets.fst() == null 
					&& (preferredNum == null || preferredNum.fst() == null && preferredNum.snd().equals(ANY_TYPE))){
				Log.e(TAG, "requesting (and found) null preferred num, ignoring");
			} else if(preferredNum != null && Rtu.safeStrCmp(numDeets.fst(), preferredNum.fst(), false) == 0 
					&& (Rtu.safeCmp(numDeets.snd(), preferredNum.snd()) == 0 || preferredNum.snd().equals(ANY_TYPE))){
				return i;
			} else if(numDeets.snd() == Phone.TYPE_MOBILE){
				genPos = i;
			}
		}
		
		return genPos;
	}

	private static void updatePreferred(	final String pLookupKey, final ContactDetails pLookupVal) {
		// The flag is stored as false, so the next request for this key is a hit.
		final Ii<ContactDetails, Boolean> lookupCouple = new Ii<ContactDetails, Boolean>(pLookupVal, false);
		lookups.put(pLookupKey, lookupCouple);
	}
	
	/**
	 * Resolves the lookup key to a contact URI, reads its phone rows, and if there are none reads
	 * just the display name. Returns null when the contact or its rows cannot be found; query
	 * failures are logged rather than thrown.
	 */
	private static ContactDetails lookupNumber(final Context pCtx, final String pLookupKey)
	{
		final ContentResolver resolver = pCtx.getContentResolver();

		ContactDetails deets = null;
		
		if(pLookupKey != null){
			final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, pLookupKey);
			Uri uriWithId = Contacts.lookupContact(resolver, uri);
			
			if(uriWithId != null){
				// id stays -1 when the URI's last segment is not a number; the queries still run
				// using that segment.
				long id = -1;
				try{
					id = Long.parseLong(uriWithId.getLastPathSegment());
				} catch(Exception e){
					Log.e(TAG, e, "invalid url: " + uri);
				}
				Log.i(TAG, "lookup key col: lookup result: " + uriWithId);

				final Cursor display_description_cursor = resolver.query(Phone.CONTENT_URI, 
						LOOKUP_DISPLAY_PROJ, "contact_id=?", new String[]{uriWithId.getLastPathSegment()}, null);

				try{
					if(display_description_cursor.moveToFirst()){
						// The name comes from the first row; each row, the first included, then
						// adds one number.
						deets = new ContactDetails(id, display_description_cursor.getString(display_description_cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
						do{
							deets.add(new Ii<String,Integer>(
									display_description_cursor.getString(display_description_cursor.getColumnIndex(Phone.NUMBER)),
									display_description_cursor.getInt(display_description_cursor.getColumnIndex(Phone.TYPE))) { 
						        // Prints the number followed by its localised type label in
						        // parentheses.
						        @Override 
						        public String toString(){
						        	final String type = (String)Phone.getTypeLabel(pCtx.getResources(), this.snd(), "");
						        	return String.format("%s (%s)", this.fst(), type);
						        }
							});
						} while (display_description_cursor.moveToNext());
					} else{
						// With no phone rows the contact row is queried, so the result can still
						// carry a name with an empty number list.
						final Uri contactUri = Uri.withAppendedPath(
							Contacts.CONTENT_URI,
							uriWithId.getLastPathSegment());

						final Cursor display_name_cursor = resolver.query(contactUri, 
							LOOKUP_NAME_PROJ, null, new String[]{}, null);

						try{
							if(display_name_cursor.moveToFirst()){
								deets = new ContactDetails(id, display_name_cursor.getString(display_name_cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
							}
						} catch(Exception e){
							Log.e(TAG, e, "onInstantiaion. name lookup failed for: " + uriWithId);
						} finally{
							display_name_cursor.close();
						}
					}
				} catch(Exception e){
					Log.e(TAG, e, "onInstantiaion. lookup failed for: " + uriWithId);
				} finally{
					if(display_description_cursor != null){
						display_description_cursor.close();
					}
				}
			} else{
				Log.e(TAG, "failed to find contact for " + pLookupKey);
			}
		}
		
		return deets;
	}
}
