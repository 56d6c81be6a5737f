package com.ralsadex.smart_home.communication_lib.interfaces;

/*****
 * 
 * 		功能描述：通讯接口
 *  
 *******/
public interface CommunicationInterface {

}
