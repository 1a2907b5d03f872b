/*
 * Looks up message strings by integer id in a static array that a subclass's load() fills on first
 * use. Negative ids read error entries at index -1-id and positive ids read entries at
 * _infoOffset+id. A miss goes to the parent bundle, and id zero returns null.
 */
package welredex.ultralitej.support;

import java.util.Enumeration;
import java.util.ResourceBundle;

abstract public class UtResourceBundle extends ResourceBundle {
    
    /**
     * Static, so every subclass and instance shares the one array the first load() fills.
     */
    protected static String[] _msgs;
    protected static int _infoOffset;
    
    abstract protected void load();
    
    /**
     * must override default functionality
     */
    public Object handleGetObject(String arg0){
      return null;
    }
    
    /**
     * must override default functionality
     */
    public Enumeration<String> getKeys(){
	return null;
    }
    
    /**
     * accepts a negative error number or positive
     * info number
     */
    public String getString(int id){
	if(_msgs==null){
	    load();
	}
	
	if(id<0){
	    // With _infoOffset 12, id -1 reads _msgs[0] and id -13 reads _msgs[12].
	    if(-1-id<=_infoOffset&&_msgs[-1-id]!=null){
		return _msgs[-1-id];
	    }
	}else if(id>0){
	    int pos = _infoOffset + id;
	    if(pos<_msgs.length&&_msgs[pos]!=null){
		return _msgs[pos];
	    }
	}else{	    
	    return null;
	}
	if(this.parent!=null){
	    // The cast requires the parent to be a UtResourceBundle as well.
	    return ((UtResourceBundle)parent).getString(id);
	}
	return null;
    }
}
