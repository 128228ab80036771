/*
 * Loads key/value settings once from an XML resource and serves them through getConfig. Elements
 * before the first TAG element apply to every environment; CONFIG_TAG names the active
 * environment, and only children of the TAG with that name are read as well. Elements with
 * type="list" gather their ITEM children into maps in listMap instead of configMap.
 */
package com.pingan.core.happy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.pingan.core.happy.log.PALog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 该对象提供对xml配置文件的读取
 */
public class PAConfig {
	protected static final String TAG = PAConfig.class.getSimpleName();
	public static String configName = "config_pa_finance";
    
	/**
	 * Set before parsing, so a missing resource is not retried; a null context leaves it false and
	 * a later call tries again.
	 */
	private static boolean IS_INIT = false;

	private static HashMap<String, String> configMap = new HashMap<String, String>();

    private static HashMap<String, ArrayList<HashMap<String, String>>> listMap = new HashMap<String, ArrayList<HashMap<String,String>>>();
    
	private static String configTAG = null;


	/**
	 * 读取xml配置文件，把<name,value>值写入MAP列表.
	 * 取值通过getConfig(key)分别获取
	 */
	@SuppressLint("NewApi")
	public static void init(Context context) {
        PALog.w(TAG, TAG + ".init()" + " IS_INIT=" + IS_INIT + ": " + context);
        if (null == context) {
        	PALog.i(TAG, "There is no Context. Is this on the lock screen?");
        } else if (!IS_INIT) {
			IS_INIT = true;
			int id = context.getResources().getIdentifier(
					configName, "xml",
					context.getPackageName());
			if (id == 0) {
				PALog.w(TAG, configName + ".xml missing. Ignoring...");
				
			} else {
				boolean isBeforConfigTag = true;
				boolean flagTag          = false;
				boolean isListTag    	 = false;
				boolean isListItemTag    = false;
				
				String configTag = "";
				String currentListTag = "";
				ArrayList<HashMap<String, String>> currentList = null;
				HashMap<String, String> currentItem = null;
				
				PALog.i(TAG, "init " + TAG + " begin =======================");
				XmlResourceParser xml = context.getResources().getXml(id);
				// -1 matches no parser event, so the first pass only advances to the first real
				// event.
				int eventType = -1;
				while (eventType != XmlResourceParser.END_DOCUMENT) {
					if (eventType == XmlResourceParser.START_TAG) {
						String strNode = xml.getName();
						
						if (strNode.equalsIgnoreCase("CONFIG_TAG")) {
							String value = xml.getAttributeValue(null, "value");
							// With configTAG null, a non-blank value attribute picks the
							// environment; otherwise configTAG replaces the value from the XML.
							if(configTAG == null){
								if(value != null && !"".equals(value.trim())){
									configTag = value;
									configMap.put(strNode, value);
									PALog.w(TAG, "当前配置的环境configTag=" + configTag);
								}
							}else{
								configTag = configTAG;
								configMap.put(strNode, configTAG);
							}
		                    
						} else if (strNode.equalsIgnoreCase("TAG")) {
							isBeforConfigTag = false;
							
							String value = xml.getAttributeValue(null, "name");
							// Each TAG is compared with configTag as it stands when that TAG
							// opens, so CONFIG_TAG must come first. Example: with CONFIG_TAG
							// value="test", only <TAG name="test"> sets flagTag, and its children
							// are read until it closes.
							if(value != null && configTag.equals(value.trim())){
								flagTag = true;
							}
							
						} else if (isBeforConfigTag || flagTag) {
							String value = xml.getAttributeValue(null, "value");
							String type = xml.getAttributeValue(null, "type");
							
		                    if (null != type && "list".equalsIgnoreCase(type.trim())) {
		                    	isListTag = true;
		                    	currentListTag = strNode;
		                    	currentList = new ArrayList<HashMap<String, String>>();
		                    	// Registered before its items arrive, so an empty list still
		                    	// appears under its key; a later list with the same name replaces
		                    	// it.
		                    	listMap.put(currentListTag, currentList);
		                    }

		                    if(isListTag){
		                    	
		                    	// ITEM starts a new map; other elements in the list add their
		                    	// value to the current item, but only once an ITEM has opened.
		                    	if(strNode.equalsIgnoreCase("ITEM")){
		                    		isListItemTag = true;
		                    		currentItem = new HashMap<String, String>();
		                    		currentList.add(currentItem);
		                    	}else{
		                    		if(isListItemTag && value != null && !"".equals(value.trim())){
		                    			PALog.d(TAG,"currentListTag = " + currentListTag + " " + strNode + " = " + value);
			                    		currentItem.put(strNode, value);
		                    		}
		                    	}
		                    	
		                    }else{
								if(value !=null && !"".equals(value.trim())){
									// Later elements overwrite earlier ones with the same name, so
									// an environment value replaces a shared default read before
									// it.
									configMap.put(strNode, value);
									PALog.d(TAG,strNode + " = " + value);
								}
		                    }
		                }

					} else if (eventType == XmlResourceParser.END_TAG) {
						String strNode = xml.getName();
						
						if(strNode.equalsIgnoreCase("TAG")){
							flagTag = false;
						}else if(strNode.equalsIgnoreCase(currentListTag)){
							// Closing the element that opened the list ends list mode, so
							// following siblings go back into configMap.
							isListTag = false;
						}else if(isListTag && strNode.equalsIgnoreCase("ITEM")){
		                	isListItemTag = false;
		                }

					}
					try {
						eventType = xml.next();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				xml.close();
				PALog.i(TAG, "init " + TAG + " end =======================");
			}
		}
	}

	public static String getConfig(String key){
		// Null for any key that was never read, including every key before init has run.
		return configMap.get(key);
	}

}
