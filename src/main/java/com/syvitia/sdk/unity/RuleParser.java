/*
 * Keeps an in-memory table of push rules keyed by rule id, each holding a list of DataInfo
 * entries, and fills it from server data, from JSON passed in by callers, or from per-rule JSON
 * files in the app's private files directory. AddRuleSvrData rebuilds rules from a DataObject and
 * carries each entry's weight over. GetMinWeightDataInfo then picks the lowest-weight entry and
 * raises its weight, so later calls rotate through the list. addRule merges and persists a rule,
 * and saveRule persists one as it stands; both write <key>.json through writeToFile, which
 * loadRule reads back. The private loader is only called from inside the lock on object.
 */
package com.syvitia.sdk.unity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rule ids are strings. A numeric action id from 800 to 899 has no rule of its own and is served
 * from the PUSH_ACTION_RULE entry.
 */
public class RuleParser {
	
	public static final String RULE_TAG = "ruleTag";
	public static final String RULE_INI_FILE = "scripts_rule.ini";
	
	/**
	 * Lock created in the constructor. It is public, so outside code can also synchronize on it to
	 * group several calls.
	 */
	public Object object = null;
	private RuleParser parser = null;
	protected Context mContext;
	/**
	 * Server date_time from the latest AddRuleSvrData call. GetMinWeightDataInfo stores it per
	 * book, so a later server update with the same value skips books already shown.
	 */
	private String dateTime = "";
	
	/**
	 * Rule id to its rule data. AddRuleSvrData replaces entries whole and addRule merges into
	 * them.
	 */
	private HashMap<String, RuleData> ruleMap = null;
	/**
	 * Marks rule ids whose data is already in memory, so getRule and removeConditionMetDataInfo do
	 * not reread the file for NEW_KEY_RULE.
	 */
	private HashMap<String, Boolean> loadMap = null;
	/**
	 * Creates empty maps and the lock. No rule exists until a lookup loads one or addRule or
	 * AddRuleSvrData adds one.
	 */
	public RuleParser(Context context){
		mContext = context;	
		ruleMap = new HashMap<String, RuleData>();
		loadMap = new HashMap<String, Boolean>();
		object = new Object();
	}
	

	/**
	 * Reads <key>.json from the app's private files directory, parses it with Gson and replaces
	 * the in-memory rule; callers must hold the lock on object because it writes both maps. A
	 * missing file or bad JSON is only logged and loadMap stays unset, so the next lookup tries
	 * again. A file that parses to null leaves any existing rule in place but still marks the key
	 * loaded.
	 */
	private void loadRule(String key){
		FileInputStream in = null;
		try{
			String fileName =key+".json";
			String absoluteFileName = mContext.getFilesDir()+"/"+fileName;
			Log.i(RULE_TAG, "read from file ="+absoluteFileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			in = mContext.openFileInput(fileName);
			// decode once at the end so multibyte characters are not split across chunks
			while((len = in.read(buf)) != -1){  
			    bytes.write(buf, 0, len);  
			}
			// ByteArrayOutputStream.toString decodes with the platform default charset, the same
			// one writeToFile uses to encode.
			String result = bytes.toString();
			Gson gson = new Gson();
			RuleData ruleData = gson.fromJson(result, new TypeToken<RuleData>() {}.getType());
			if(ruleData!=null){
				ruleMap.put(key, ruleData);
			}	
			loadMap.put(key, true);
			in.close();
			
		}catch(IOException e){
			e.printStackTrace();
			Log.e(RULE_TAG, "errmsg="+e.getMessage());
		}catch(Exception e){
			e.printStackTrace();
			Log.e(RULE_TAG, "errmsg="+e.getMessage());
		}finally{
			try {
				if(in != null){
					in.close();
				}				
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			
		}
	}
	/**
	 * Returns the rule for key, first loading NEW_KEY_RULE from its file if it is not yet loaded.
	 * A key with no rule of its own that parses as an integer from 800 to 899 gets the whole
	 * PUSH_ACTION_RULE rule, not one entry: key "805" returns that shared RuleData. Any other
	 * missing key returns null. A non-numeric missing key throws NumberFormatException, which is
	 * logged and also yields null.
	 */
	public RuleData getRule(String key){
		RuleData ruleData = null;
		// object guards ruleMap, loadMap and dateTime, and every public read or change of them
		// takes this lock.
		synchronized (object) {
			try{
				// Empty branch: keys already loaded skip the file read. Among unloaded keys, only
				// NEW_KEY_RULE is ever read from disk here.
				if(loadMap.containsKey(key) && loadMap.get(key) == true){
					
				}else if(key.equalsIgnoreCase(RuleData.NEW_KEY_RULE)){
					loadRule(key);
				}
				if(ruleMap.containsKey(key) == false){
					if(Integer.parseInt(key)>=800 && Integer.parseInt(key)<=899){
						if(ruleMap.containsKey(RuleData.PUSH_ACTION_RULE)){
							ruleData = ruleMap.get(RuleData.PUSH_ACTION_RULE);
						}
					}
				}else{
					ruleData = ruleMap.get(key);
				}	
			}catch(Exception e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return ruleData;
		}
		
	}
	
	/**
	 * Delegates to RuleData.removeConditionMetDataInfo for the rule under key, loading
	 * NEW_KEY_RULE from disk first as getRule does. Returns null when the rule is missing. Unlike
	 * getRule, it has no fallback to PUSH_ACTION_RULE for action ids.
	 */
	public DataInfo removeConditionMetDataInfo(String key){
		DataInfo d = null;
		synchronized (object) {
			try{
				if(loadMap.containsKey(key) && loadMap.get(key) == true){
					
				}else if(key.equalsIgnoreCase(RuleData.NEW_KEY_RULE)){
					loadRule(key);
				}
				if(ruleMap.containsKey(key) == false){
					return null;
				}
				RuleData ruleData = ruleMap.get(key);
				if(ruleData == null){
					return null;
				}
				d = ruleData.removeConditionMetDataInfo();
			}catch(Exception e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return d;
		}
	}
	
	/**
	 * Picks the entry with the lowest weight, then adds 1 to that weight so repeated calls cycle
	 * through the list. On ties it picks the earliest entry, because only a strictly smaller
	 * weight replaces the current pick. With weights [1, 0, 0] the calls return the second entry
	 * (weights become [1, 1, 0]), then the third ([1, 1, 1]), then the first. The returned object
	 * is the live list entry. Nothing is read from disk here, so the rule must already be in
	 * memory.
	 */
	public DataInfo GetMinWeightDataInfo(String key){
		DataInfo min = null;
		synchronized (object) {
			try{
				if(ruleMap.containsKey(key) == false)
				{
					return null;
				}
				RuleData ruleData = ruleMap.get(key);
				if(ruleData.datalist == null){
					return null;
				}
				for(int i = 0;i<ruleData.datalist.size();i++){
					DataInfo datainfo = ruleData.datalist.get(i);
					if(min==null){
						min = datainfo;
					}else if(min.getWeight()>datainfo.getWeight()){
						min = datainfo;
					}	
				}
				
				if(min != null){
					Log.i(RULE_TAG, "setweight bookname="+min.getBookName()+",weight="+min.getWeight());
					min.setWeight(min.getWeight()+1);
					// For the three book-list rules, this stores dateTime under the key
					// "<bookId>_<rule id>" in SdkPref. AddRuleSvrData drops that book when the
					// next server data carries the same date_time.
					if(min.getBookId() > 0 ){
						if(key.equalsIgnoreCase(RuleData.NEW_BOOK_RULE) || key.equalsIgnoreCase(RuleData.NEW_CHAPTER_RULE) || key.equalsIgnoreCase(RuleData.KEY_PASS_RULE)){
							String item = min.getBookId()+"_"+key;
				    		SdkPref.putString(item, dateTime);
				    		Log.i(RULE_TAG, "set push data,rule="+key+",key="+item+",value="+dateTime);
						}
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
				// Any failure, including a null rule under key, returns null, even if an entry was
				// already chosen and its weight raised.
				min = null;
			}
			return min;
		}
	}
	
	/**
	 * For a rule held under key, returns the first entry flagged as pushing and changes no weight.
	 * For a missing numeric key from 800 to 899, searches PUSH_ACTION_RULE for the entry whose
	 * book id equals the action: key "812" returns the entry built from push action 812. Other
	 * keys return null. A non-numeric missing key or an absent PUSH_ACTION_RULE also returns null,
	 * through the logged exception.
	 */
	public DataInfo GetPushingDataInfo(String key){
		DataInfo pushing = null;
		synchronized (object) {
			try{
				if(ruleMap.containsKey(key))
				{
					RuleData ruleData = ruleMap.get(key);
					if(ruleData.datalist == null){
						return null;
					}
					for(int i = 0;i<ruleData.datalist.size();i++){
						DataInfo datainfo = ruleData.datalist.get(i);
						if(datainfo.getPushing()){
							pushing = datainfo;
							break;
						}	
					}
					
					if(pushing != null){
						Log.i(RULE_TAG, "get pushing datainfo bookname="+pushing.getBookName()+",weight="+pushing.getWeight());
					}	
				}else{
					int action = Integer.parseInt(key);
					if(action>=800 && action<=899){
						RuleData ruleData = ruleMap.get(RuleData.PUSH_ACTION_RULE);
						if(ruleData.datalist == null){
							return null;
						}
						for(int i = 0;i<ruleData.datalist.size();i++){
							DataInfo datainfo = ruleData.datalist.get(i);
							// AddRuleSvrData stores each push action id in the book id field,
							// which is why the action is matched against getBookId.
							if(datainfo.getBookId() == action){
								pushing = datainfo;
								break;
							}	
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return pushing;
		}
	}	
	
	/**
	 * Removes and returns the first entry of the rule's list, whatever its weight. The rule stays
	 * in the map even when its list becomes empty. Nothing is written to disk, so the file keeps
	 * the old list until saveRule runs.
	 */
	public DataInfo removeRule(String key){
		DataInfo min = null;
		synchronized (object) {
			try{
				if(ruleMap.containsKey(key))
				{	
					RuleData ruleData = ruleMap.get(key);
					if(ruleData.datalist != null && ruleData.datalist.size()>0){
						min = ruleData.datalist.remove(0);
					}
				}	
			}catch(Exception e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return min;
		}
	}
	
	/**
	 * Fills placeholders in content from datainfo. For the three book-list rules, {0} becomes the
	 * book name; for NEW_CHAPTER_RULE2, {0} and {1} become the book and chapter names; for
	 * SEVEN_DAYS_OFFLINE, {0} becomes the MC name. Other keys return content unchanged.
	 * String.replace swaps every occurrence. The method takes no lock and reads only its
	 * arguments.
	 */
	public String formatContent(String key,String content,DataInfo datainfo){
		try{
			if(key.equalsIgnoreCase(RuleData.NEW_BOOK_RULE) || key.equalsIgnoreCase(RuleData.NEW_CHAPTER_RULE) || key.equalsIgnoreCase(RuleData.KEY_PASS_RULE)){
				
	    		content = content.replace("{0}", datainfo.getBookName());		    		
	    		   		
			}else if(key.equalsIgnoreCase(RuleData.NEW_CHAPTER_RULE2)){
				
				content = content.replace("{0}", datainfo.getBookName());
				content = content.replace("{1}", datainfo.getChapterName());
					
			}else if(key.equalsIgnoreCase(RuleData.SEVEN_DAYS_OFFLINE)){
				Log.i(RULE_TAG, "替换MC名字："+datainfo.getMcName());
				content = content.replace("{0}", datainfo.getMcName());
				Log.i(RULE_TAG, "替换MC名字后完整的串："+content);
			}
		}catch(Exception e){
			// A null key or name throws, and the text comes back with whatever replacements were
			// already made: a null chapter name leaves {1} in place after {0} was filled.
			Log.e(RULE_TAG, "formatContent fial,errmsg="+e.getMessage());
		}
		return content;
	}
	

	
	/**
	 * Rebuilds rules from one server DataObject under the lock, one section per field. A null
	 * field leaves its rule untouched, while an empty list removes the rule and adds nothing back.
	 * Sections run in order and are not rolled back: an exception partway leaves earlier rules
	 * replaced and later ones untouched, and the method returns false. Exceptions inside the last
	 * four sections are caught locally and only logged.
	 */
	public boolean AddRuleSvrData(DataObject data){
		synchronized (object) {
			try{
				// Set first, so the skip checks below compare against this update's date_time.
				dateTime = data.date_time;
				RuleData oldRuleData = null;
				RuleData ruleData = null;
				DataInfo oldDataInfo = null;
				DataInfo dataInfo = null;
				if(data.new_books != null){//更新新书数据
					oldRuleData = null;
					if(ruleMap.containsKey(RuleData.NEW_BOOK_RULE)){
						oldRuleData = ruleMap.remove(RuleData.NEW_BOOK_RULE);
					}
					if(data.new_books.size()>0){
						ruleData = new RuleData();
						ruleData.rule = RuleData.NEW_BOOK_RULE;
						ruleData.datalist = new ArrayList<DataInfo>();
						ruleMap.put(RuleData.NEW_BOOK_RULE, ruleData);
						for(int i = 0;i<data.new_books.size();i++){
							Book b = data.new_books.get(i);
							// A book already shown for this date_time through GetMinWeightDataInfo
							// is left out of the new list.
							String item = b.id+"_"+RuleData.NEW_BOOK_RULE;
							String getrec = SdkPref.getString(item, "");
							if(getrec.equalsIgnoreCase(dateTime)){
								Log.i(RULE_TAG, "rule=NEW_BOOK_RULE(100) has push, key="+item+",value="+getrec);
								continue;
							}
							dataInfo = new DataInfo();
							dataInfo.setBookId(b.id);
							dataInfo.setBookName(b.bookname);
							dataInfo.setForceShow(true);
							dataInfo.setWeight(0);
							// Carries over the old weight of the same book so rotation order
							// survives a refresh, and removes the matched old entry. If old
							// weights are {7: 3} and the new list is [7, 9], the new weights are
							// [3, 0]. If the new list repeats a book id, only its first copy
							// inherits the weight and later copies start at 0.
							if(oldRuleData != null && oldRuleData.datalist != null){
								for(int j = 0;j<oldRuleData.datalist.size();j++){
									oldDataInfo = oldRuleData.datalist.get(j);
									if(oldDataInfo.getBookId() == b.id){
										Log.i(RULE_TAG, "set news book weight="+oldDataInfo.getWeight()+",book name="+oldDataInfo.getBookName());
										dataInfo.setWeight(oldDataInfo.getWeight());
										oldRuleData.datalist.remove(j);
										break;
									}
								}
							}
							ruleData.datalist.add(dataInfo);
						}
						Log.i(RULE_TAG, "add news books,size="+ruleData.datalist.size());
					}	
				}	
				
				if(data.update_books != null){//更新章节数据
					oldRuleData = null;
					if(ruleMap.containsKey(RuleData.NEW_CHAPTER_RULE)){
						oldRuleData = ruleMap.remove(RuleData.NEW_CHAPTER_RULE);
					}
					if(data.update_books.size()>0){
						ruleData = new RuleData();
						ruleData.rule = RuleData.NEW_CHAPTER_RULE;
						ruleData.datalist = new ArrayList<DataInfo>();
						ruleMap.put(RuleData.NEW_CHAPTER_RULE, ruleData);
						loadMap.put(RuleData.NEW_CHAPTER_RULE, true);						
						for(int i = 0;i<data.update_books.size();i++){
							Book b = data.update_books.get(i);
							String item = b.id+"_"+RuleData.NEW_CHAPTER_RULE;
							String getrec = SdkPref.getString(item, "");
							if(getrec.equalsIgnoreCase(dateTime)){
								Log.i(RULE_TAG, "rule=NEW_CHAPTER_RULE(101) has push, key="+item+",value="+getrec);
								continue;
							}
							dataInfo = new DataInfo();
							dataInfo.setBookId(b.id);
							dataInfo.setBookName(b.bookname);
							dataInfo.setForceShow(true);
							dataInfo.setWeight(0);
							if(oldRuleData != null && oldRuleData.datalist != null){
								for(int j = 0;j<oldRuleData.datalist.size();j++){
									oldDataInfo = oldRuleData.datalist.get(j);
									if(oldDataInfo.getBookId() == b.id){
										Log.i(RULE_TAG, "set chatpter book weight="+oldDataInfo.getWeight()+",book name="+oldDataInfo.getBookName());
										dataInfo.setWeight(oldDataInfo.getWeight());
										oldRuleData.datalist.remove(j);
										break;
									}
								}
							}
							ruleData.datalist.add(dataInfo);
						}
						Log.i(RULE_TAG, "add update chapter books size="+ruleData.datalist.size());
					}	
				}	
				
				if(data.key_free != null){//更新KEY数据
					oldRuleData = null;
					if(ruleMap.containsKey(RuleData.KEY_PASS_RULE)){
						oldRuleData = ruleMap.remove(RuleData.KEY_PASS_RULE);
					}
					if(data.key_free.size()>0){
						ruleData = new RuleData();
						ruleData.rule = RuleData.KEY_PASS_RULE;
						ruleData.datalist = new ArrayList<DataInfo>();
						ruleMap.put(RuleData.KEY_PASS_RULE, ruleData);
						loadMap.put(RuleData.KEY_PASS_RULE, true);						
						for(int i = 0;i<data.key_free.size();i++){
							Book b = data.key_free.get(i);
							String item = b.id+"_"+RuleData.KEY_PASS_RULE;
							String getrec = SdkPref.getString(item, "");
							if(getrec.equalsIgnoreCase(dateTime)){
								Log.i(RULE_TAG, "rule=KEY_PASS_RULE(104) has push, key="+item+",value="+getrec);
								continue;
							}
							dataInfo = new DataInfo();
							dataInfo.setBookId(b.id);
							dataInfo.setBookName(b.bookname);
							dataInfo.setForceShow(true);
							dataInfo.setWeight(0);
							if(oldRuleData != null && oldRuleData.datalist != null){
								for(int j = 0;j<oldRuleData.datalist.size();j++){
									oldDataInfo = oldRuleData.datalist.get(j);
									if(oldDataInfo.getBookId() == b.id){
										Log.i(RULE_TAG, "set key pass book weight="+oldDataInfo.getWeight()+",book name="+oldDataInfo.getBookName());
										dataInfo.setWeight(oldDataInfo.getWeight());
										oldRuleData.datalist.remove(j);
										break;
									}
								}
							}
							ruleData.datalist.add(dataInfo);
						}
						Log.i(RULE_TAG, "add key free books ,size="+ruleData.datalist.size());
					}	
				}	
				
				// Single-entry rules like this one always restart at weight 0, because the old
				// rule is dropped without copying its weight.
				if(data.diamond_expiring_soon > 0){//更新钻石过期数据
					if(ruleMap.containsKey(RuleData.DIAMOND_EXPIRE_RULE)){
						ruleMap.remove(RuleData.DIAMOND_EXPIRE_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.DIAMOND_EXPIRE_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();
					
					dataInfo = new DataInfo();
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					ruleData.datalist.add(dataInfo);
					ruleMap.put(RuleData.DIAMOND_EXPIRE_RULE, ruleData);
					loadMap.put(RuleData.DIAMOND_EXPIRE_RULE, true);
					Log.i(RULE_TAG, "add DIAMOND_EXPIRE_RULE");
					
				}	
				
				// Needs both the wrapper object and a positive count. A null wrapper or a count of
				// 0 or less leaves the rule as it was.
				if(data.leaf_turntable_num != null && data.leaf_turntable_num.leaf_turntable_num > 0){//更新免费转数据
					if(ruleMap.containsKey(RuleData.FREE_SPIN_RULE)){
						ruleMap.remove(RuleData.FREE_SPIN_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.FREE_SPIN_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();
					
					dataInfo = new DataInfo();
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					ruleData.datalist.add(dataInfo);
					ruleMap.put(RuleData.FREE_SPIN_RULE, ruleData);
					loadMap.put(RuleData.FREE_SPIN_RULE, true);
					Log.i(RULE_TAG, "add FREE_SPIN_RULE");
					
				}	
				
				if(data.resume_keys > 0){//更新KEY不足数据
					if(ruleMap.containsKey(RuleData.NEW_KEY_RULE)){
						ruleMap.remove(RuleData.NEW_KEY_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.NEW_KEY_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();
					
					dataInfo = new DataInfo();
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					ruleData.datalist.add(dataInfo);
					ruleMap.put(RuleData.NEW_KEY_RULE, ruleData);
					loadMap.put(RuleData.NEW_KEY_RULE, true);
					Log.i(RULE_TAG, "add NEW_KEY_RULE");
					
				}	
				
				// Triggered by a value of exactly 0, unlike the sections above, which test for a
				// positive count.
				if(data.task_finished == 0){//更新完成任务数据
					if(ruleMap.containsKey(RuleData.TASK_FINISH_RULE)){
						ruleMap.remove(RuleData.TASK_FINISH_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.TASK_FINISH_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();
					
					dataInfo = new DataInfo();
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					ruleData.datalist.add(dataInfo);
					ruleMap.put(RuleData.TASK_FINISH_RULE, ruleData);
					loadMap.put(RuleData.TASK_FINISH_RULE, true);
					Log.i(RULE_TAG, "add TASK_FINISH_RULE");
					
				}	
				

				if(data.ad_activity_finished == 0){//更新完成广告数据
					if(ruleMap.containsKey(RuleData.AD_ACTIVITY_FINISH_RULE)){
						ruleMap.remove(RuleData.AD_ACTIVITY_FINISH_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.AD_ACTIVITY_FINISH_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();
					
					dataInfo = new DataInfo();
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					ruleData.datalist.add(dataInfo);
					ruleMap.put(RuleData.AD_ACTIVITY_FINISH_RULE, ruleData);
					loadMap.put(RuleData.AD_ACTIVITY_FINISH_RULE, true);
					Log.i(RULE_TAG, "add AD_ACTIVITY_FINISH_RULE");
					
				}	
				

				// Push action ids go into the book id field. The rule is put in the map only after
				// every entry is built, and it backs the 800 to 899 lookups in getRule and
				// GetPushingDataInfo.
				if(data.push_action != null){//更新push action 数据
					oldRuleData = null;
					if(ruleMap.containsKey(RuleData.PUSH_ACTION_RULE)){
						oldRuleData = ruleMap.remove(RuleData.PUSH_ACTION_RULE);
					}
					if(data.push_action.size()>0){
						ruleData = new RuleData();
						ruleData.rule = RuleData.PUSH_ACTION_RULE;
						ruleData.datalist = new ArrayList<DataInfo>();						
						for(int i = 0;i<data.push_action.size();i++){
							dataInfo = new DataInfo();
							dataInfo.setBookId(data.push_action.get(i));
							dataInfo.setForceShow(true);
							dataInfo.setWeight(0);
							if(oldRuleData != null && oldRuleData.datalist != null){
								for(int j = 0;j<oldRuleData.datalist.size();j++){
									oldDataInfo = oldRuleData.datalist.get(j);
									if(oldDataInfo.getBookId() == dataInfo.getBookId()){
										Log.i(RULE_TAG, "set push action weight="+oldDataInfo.getWeight()+",action="+oldDataInfo.getBookId());
										dataInfo.setWeight(oldDataInfo.getWeight());
										oldRuleData.datalist.remove(j);
										break;
									}
								}
							}
							ruleData.datalist.add(dataInfo);
						}
						ruleMap.put(RuleData.PUSH_ACTION_RULE, ruleData);
						loadMap.put(RuleData.PUSH_ACTION_RULE, true);
						Log.i(RULE_TAG, "add PUSH_ACTION_RULE");
					}	
				}
				
				
				// Holds a single entry, so it inherits the old weight only when the last book id
				// is unchanged; a new id starts at 0.
				if(data.last_book_id > 0){//最近阅读数据
					oldRuleData = null;
					if(ruleMap.containsKey(RuleData.LAST_BOOK_RULE)){
						oldRuleData = ruleMap.remove(RuleData.LAST_BOOK_RULE);
					}
					
					ruleData = new RuleData();
					ruleData.rule = RuleData.LAST_BOOK_RULE;
					ruleData.datalist = new ArrayList<DataInfo>();	
					
					dataInfo = new DataInfo();
					dataInfo.setBookId(data.last_book_id);
					dataInfo.setForceShow(true);
					dataInfo.setWeight(0);
					
					if(oldRuleData != null && oldRuleData.datalist != null){
						for(int i = 0;i<oldRuleData.datalist.size();i++){
							oldDataInfo = oldRuleData.datalist.get(i);
							if(oldDataInfo.getBookId() == dataInfo.getBookId()){
								Log.i(RULE_TAG, "set push action weight="+oldDataInfo.getWeight()+",action="+oldDataInfo.getBookId());
								dataInfo.setWeight(oldDataInfo.getWeight());
								oldRuleData.datalist.remove(i);
								break;
							}
						}
					}
					ruleData.datalist.add(dataInfo);
					
					ruleMap.put(RuleData.LAST_BOOK_RULE, ruleData);
					loadMap.put(RuleData.LAST_BOOK_RULE, true);
					Log.i(RULE_TAG, "add LAST_BOOK_RULE");
					
				}	
				
				// A null chapter_info throws before the put, and the catch removes the key again,
				// so the rule stays absent.
				if(data.my_book_update != null){//我订阅的书籍连载表
										
					if(ruleMap.containsKey(RuleData.NEW_CHAPTER_RULE2)){
						ruleMap.remove(RuleData.NEW_CHAPTER_RULE2);
					}
					try{
						ruleData = new RuleData();
						ruleData.rule = RuleData.NEW_CHAPTER_RULE2;
						ruleData.datalist = new ArrayList<DataInfo>();					
						dataInfo = new DataInfo();
						dataInfo.setBookId(data.my_book_update.id);
						dataInfo.setBookName(data.my_book_update.bookname);
						dataInfo.setChatpeId(data.my_book_update.chapter_info.chapter);
						dataInfo.setChapterName(data.my_book_update.chapter_info.chapter_name);
						dataInfo.setWeight(0);
						ruleData.datalist.add(dataInfo);
						
						ruleMap.put(RuleData.NEW_CHAPTER_RULE2, ruleData);
						loadMap.put(RuleData.NEW_CHAPTER_RULE2, true);
						Log.i(RULE_TAG, "add NEW_CHAPTER_RULE2");
					}catch(Exception ex){
						Log.i(RULE_TAG, "my_book_update 数据空跳过!=="+ex.getMessage());
						ruleMap.remove(RuleData.NEW_CHAPTER_RULE2);						
					}						 
				}
				
				// The old rule is removed before building, so a failure inside the inner try
				// leaves no rule for this key.
				if(data.my_book_finish != null){//我订阅的书籍完结表						
					if(ruleMap.containsKey(RuleData.SEVEN_DAYS_OFFLINE)){
						ruleMap.remove(RuleData.SEVEN_DAYS_OFFLINE);
					}
					try{
						ruleData = new RuleData();
						ruleData.rule = RuleData.SEVEN_DAYS_OFFLINE;
						ruleData.datalist = new ArrayList<DataInfo>();					
						dataInfo = new DataInfo();
						dataInfo.setBookId(data.my_book_finish.id);
						dataInfo.setBookName(data.my_book_finish.bookname);
						dataInfo.setMcName(data.my_book_finish.role_name);				
						dataInfo.setWeight(0);
						ruleData.datalist.add(dataInfo);
						
						ruleMap.put(RuleData.SEVEN_DAYS_OFFLINE, ruleData);
						loadMap.put(RuleData.SEVEN_DAYS_OFFLINE, true);
						Log.i(RULE_TAG, "add SEVEN_DAYS_OFFLINE");
					}catch(Exception ex){
						Log.i(RULE_TAG, "my_book_finish 数据空跳过!=="+ex.getMessage());
					}					
				}
				
				if(data.no_my_book != null){//没有订阅的书籍排行榜策略						
					if(ruleMap.containsKey(RuleData.TOPCHARTS)){
						ruleMap.remove(RuleData.TOPCHARTS);
					}
					try{
						ruleData = new RuleData();
						ruleData.rule = RuleData.TOPCHARTS;
						ruleData.datalist = new ArrayList<DataInfo>();					
						dataInfo = new DataInfo();
						dataInfo.setBookId(data.no_my_book.id);
						dataInfo.setBookName(data.no_my_book.bookname);			
						dataInfo.setWeight(0);
						ruleData.datalist.add(dataInfo);
						
						ruleMap.put(RuleData.TOPCHARTS, ruleData);
						loadMap.put(RuleData.TOPCHARTS, true);
						Log.i(RULE_TAG, "add TOPCHARTS");
					}catch(Exception ex){
						Log.i(RULE_TAG, "no_my_book 数据空跳过!=="+ex.getMessage());
					}					
				}
				
				// The wallpaper value is kept in the book id field of the single entry.
				if(data.book_wallpaper > 0){//电子阅读器墙纸策略					
					if(ruleMap.containsKey(RuleData.WALLPAPERS)){
						ruleMap.remove(RuleData.WALLPAPERS);
					}
					try{
						ruleData = new RuleData();
						ruleData.rule = RuleData.WALLPAPERS;
						ruleData.datalist = new ArrayList<DataInfo>();					
						dataInfo = new DataInfo();
						dataInfo.setBookId(data.book_wallpaper);		
						dataInfo.setWeight(0);
						ruleData.datalist.add(dataInfo);
						
						ruleMap.put(RuleData.WALLPAPERS, ruleData);
						loadMap.put(RuleData.WALLPAPERS, true);
						Log.i(RULE_TAG, "add WALLPAPERS");
					}catch(Exception ex){
						Log.i(RULE_TAG, "book_wallpaper 数据空跳过!=="+ex.getMessage());
					}					
				}
				
			}catch(Exception e){
				Log.e(RULE_TAG, "AddRuleSvrData fial,errmsg="+e.getMessage());
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Parses data as a RuleData, merges it into the rule under key, and writes the result to
	 * <key>.json. With override true, the existing in-memory rule is dropped first, so the parsed
	 * rule takes its place. With override false, the file is reloaded first, so the merge starts
	 * from what is on disk. Entries matched by book id take name, chapter id, update time and diff
	 * time from the new data and keep their weight; unmatched entries are appended.
	 */
	public boolean addRule(String key, String data,boolean override){

		boolean ret = true;
		synchronized (object) {
			try{
			
				if(override == true && ruleMap.containsKey(key)){
					ruleMap.remove(key);
				}else if(override == false){
					loadRule(key);
				}
				Gson gson = new Gson();
				RuleData rData = gson.fromJson(data, new TypeToken<RuleData>() {}.getType());	
				RuleData oldRuleData = null;
				if(rData.datalist != null && rData.datalist.size()>0){
					if(ruleMap.containsKey(key)){
						oldRuleData = ruleMap.get(key);
						// A null old rule or an empty old list is replaced outright by the parsed
						// rule.
						if(oldRuleData == null || oldRuleData.datalist.size()<=0){
							ruleMap.put(key, rData);
						}else{
							boolean flag = false;
							for(int i = 0;i<rData.datalist.size();i++){
								flag = false;
								for(int j=0;j<oldRuleData.datalist.size();j++){
									if(oldRuleData.datalist.get(j).getBookId() == rData.datalist.get(i).getBookId()){
										DataInfo old = oldRuleData.datalist.get(j);
										DataInfo newD = rData.datalist.get(i);
										old.setBookName(newD.getBookName());
										old.setChatpeId(newD.getChatpeId());
										old.setUpdateTime(newD.getUpdateTime());
										old.setDiffTime(newD.getDiffTime());
										flag = true;
										break;
									}
								}
								if(flag == false){
									oldRuleData.datalist.add(rData.datalist.get(i));
								}
							}	
						}
					}else{
						ruleMap.put(key, rData);
					}	
				}
				// Runs even when the parsed list was empty, so the file then holds whatever rule
				// is currently in memory.
				ret = writeToFile(gson.toJson(ruleMap.get(key)), key+".json");
			}catch(Exception e){
				e.printStackTrace();
				ret = false;
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return ret;
		}
	}
	
	/**
	 * Writes the in-memory rule under key to <key>.json. A missing or null rule counts as success
	 * and writes nothing.
	 */
	public boolean saveRule(String key){
		boolean ret = true;
		synchronized (object) {
			try{
				if(ruleMap.containsKey(key)== false){
					return true;
				}
				RuleData rData = ruleMap.get(key);
				if(rData == null){
					return true;
				}
				Gson gson = new Gson();
				
				ret = writeToFile(gson.toJson(rData), key+".json");
			}catch(Exception e){
				ret = false;
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
			}
			return ret;
		}
	}
	
	/**
	 * Writes data to filename in the app's private files directory. MODE_PRIVATE replaces earlier
	 * content instead of appending, and the bytes use the platform default charset. Returns false
	 * only on an IOException; other exceptions reach the caller, which under addRule or saveRule
	 * logs them and returns false.
	 */
	public boolean writeToFile(String data,String filename){
		boolean ret = true;
		FileOutputStream out = null; 
		try{
			String absoluteFileName = mContext.getFilesDir()+"/"+filename;
			Log.i(RULE_TAG, "write to file ="+absoluteFileName);
			
			out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(data.getBytes());
			out.close();
		}catch(IOException e){
			e.printStackTrace();
			ret = false;
			Log.e(RULE_TAG, "errmsg="+e.getMessage());
		}finally{
			try{
				if(out != null){
					out.close();
			 	}
			}catch(IOException e){
				e.printStackTrace();
				Log.e(RULE_TAG, "errmsg="+e.getMessage());
		 	}
		}
		return ret;
	}
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    // Only MEDIA_MOUNTED counts as writable. A read-only mount reports a different state and
	    // yields false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
