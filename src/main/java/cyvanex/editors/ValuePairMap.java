package cyvanex.editors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container for holding key value pairs in a LinkedHashMap.
 */
public class ValuePairMap {
	public Map<String,String> values = new LinkedHashMap<String, String>();
	
	public void add(String name,String value){
		values.put(name,value);
	}
	
	public void remove(String name){
		values.remove(name);
	}
	
	public String get(String key){
		return values.get(key);
	}
}
