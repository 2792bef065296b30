/*
 * Each method passes a request URL and a new ResponseMessage to a matching RequestDataUtil method,
 * then returns that same message. The two list methods first put a number into the url with
 * String.format, so the url must hold one integer specifier such as %d. The category and story
 * methods pass the url unchanged.
 */
package com.rensavan.joke.api;

import com.rensavan.joke.data.ResponseMessage;

public class ApiRequestUtil {

	public static ResponseMessage requestNormalJokeList(String url,
			int minid){
		
		String requrl = String.format(url, minid);
		
		ResponseMessage msgRsp = new ResponseMessage();
		RequestDataUtil.requestDataInfo(requrl, msgRsp);
		
		return msgRsp;
	}
	
	public static ResponseMessage requestJokeCommentList(String url,
			int maxid){
		
		String requrl = String.format(url, maxid);
		
		ResponseMessage msgRsp = new ResponseMessage();
		RequestDataUtil.requestCommentInfo(requrl, msgRsp);
		
		return msgRsp;
	}
	
	public static ResponseMessage requestJokeCategoryList(String url){
		ResponseMessage msgRsp = new ResponseMessage();
		RequestDataUtil.requestStoryItem(url, msgRsp);
		
		return msgRsp;
	}
	
	public static ResponseMessage requestStoryJoke(String url){
		ResponseMessage msgRsp = new ResponseMessage();
		RequestDataUtil.requestStoryDetail(url, msgRsp);
		
		return msgRsp;
	}
}
