/*
 * Names the three kinds of value sent over the wire and converts between them. toType maps a wire
 * name back to its constant, valType checks an object against a kind, and toVal parses a string
 * into the Java value for that kind.
 */
package com.zenrenex.serialise;

import com.zenrenex.util.Rtu;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

/** enumeration of 3 storage types for data going over the wire.
 *        */
public enum Type {
    LONG("long"), 
    STRING("string"),
    BLOB("blob");
    private String tn;
    Type(String tn){this.tn = tn;}
    @Override
    public String toString(){return tn;}
    private static Map<String, Type> nameMap = null;
    /**
     * The name table is built on the first call from each constant's toString, so only the exact
     * lowercase form matches: "long" gives LONG, but "LONG" throws.
     */
    public static Type toType(String name) throws MissingInParseException{
        if(null == nameMap){
            nameMap = new HashMap<String, Type>();
            nameMap.put(LONG      .toString(), LONG); 
            nameMap.put(STRING    .toString(), STRING);  
            nameMap.put(BLOB      .toString(), BLOB); 
        }
        if(!nameMap.containsKey(name)) 
            throw new MissingInParseException(name + " not found in nameMap: " + nameMap.toString());
        else return nameMap.get(name);
    }
    /**
     * Returns quietly on a match and throws otherwise; for example, LONG with the Integer 5 throws
     * because only a Long passes.
     */
    public static void valType(Type type, Object ob) throws InvalidObjectException{
        switch(type){
        case LONG:    if(ob instanceof Long)      return; break;
        case STRING:  if(ob instanceof String)    return; break;
        case BLOB:    if(ob instanceof byte[])    return; break;
        default:      break;
        }
        throw new InvalidObjectException("Wrong type. pVal: " + ob + " pType: " + type);
    }
	public static Object toVal(Type type, String value) throws ParseException {
        try{
            switch(type){
            case LONG:      return Long .valueOf(value);
            case STRING:    return value;
            case BLOB:      return Rtu.stringToSerializable(value);
            default:        throw new ParseException("Unrecognised type: " + type);                   
            }
        }catch(NumberFormatException e){
            throw new ParseException(); 
        }
	}
}
