/*
 * Maps the menubar's screen positions to integer codes and back; getMenubarPosition returns the
 * constant whose code matches and falls back to MENUBR_POSTION_LEFT_TOP for unknown codes such as
 * 7.
 */
package com.sydelix.lcm.store.dena.menubar;

public enum MenubarPosition {
	MENUBR_POSTION_LEFT_TOP(0) ,MENUBR_POSTION_LEFT_BOTTOM(2) ,MENUBR_POSTION_RIGTH_TOP(1) ,MENUBR_POSTION_RIGHT_BOTTOM(3) ,MENUBAR_POSITION_LEFT(4) ,MENUBAR_POSITION_RIGHT(5) ,MENUBAR_POSITION_SP(-2);
	
	private int code;
	private MenubarPosition(int code){
		this.code=code;
	}
	public int getCode(){
		return this.code;
	}
	public static MenubarPosition getMenubarPosition(int code){
		for(MenubarPosition position:MenubarPosition.values()){
			if(position.code==code){
				return position;
			}
		}
		return MENUBR_POSTION_LEFT_TOP;
	}
}
