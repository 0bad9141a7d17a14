/*
 * Busy-channel policy constants, each carrying an int code: CONTINUE is 0 and DISCARD is 1.
 */
package com.mivetec.esframework.common;

public enum ActionTypeOnChannelIsBusy {
	CONTINUE(0),
	DISCARD(1);
	
	//定义类型代码的构造函数
    private int code;
    ActionTypeOnChannelIsBusy(int code) {
        this.code = code;
    }
    
  //定义方法返回code值
    public int getValue() {
        return this.code;
    }
    
    //定义方法，传入code返回自己的实例
    public static ActionTypeOnChannelIsBusy getActionTypeByCode(int code) {
    	// Scans values() in a loop; any code other than 0 or 1, such as 2, returns null.
    	for (ActionTypeOnChannelIsBusy type : ActionTypeOnChannelIsBusy.values()) {
    		if(type.getValue() == code) {
    			return type;
    		}
        }
    	return null;
    }
}
