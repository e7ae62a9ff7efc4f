package com.zendero;

import com.zendero.pay.ByteSupport;
import com.zendero.pay.LoggerFactory;
import com.zendero.pay.data.RequestParams;
import com.zendero.pay.data.ResultMap;
import com.zendero.pay.util.PayClient;
import com.zendero.pay.util.RandomUtils;
import com.zendero.pay.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

/**
 * Keeps request settings, the item table and the last result in instance fields, so one instance
 * serves one request at a time and calls on it must not overlap.
 */
public class EasyPayClient {

 private static String EQUALS_SIGN = "=";
 
 // 모듈 설정 변수
 private boolean	initialized = false;		// 상태변수 : easypay_setenv_init()로 높일 올릴수 있음
 private String serverUrl = "";				// 서버 주소
 private String serverPort = "";				// 서버 포트
 private String keyDir = "";					// key directory 경로
 private String logDir = "";					// log directory 경로   
 private int logLevel = 0;					// log level. 0 일때 비활성
 
 // 요청 변수
 private String mallId = "";					// 상점 ID
 private String trCd = "";					// 요청 구분
 private String orderNo = "";				// 주문 번호
  
 private String sndKey = "";					// 암호화 송신 키
 private String encData = "";				// 암호화 요청 데이터
 private String traceNo = "";				// 거래번호 (*로그저장시 필요 )
 
 // 요청 data 구조체
 private int itemCount = 0;					// data 구조체 개수
 private String payData = "";				// payData
 private String orderData = "";				// orderData
 private String escrowData = "";				// escrowData
 private String mgrData = "";				// mgrData
 private String cashData = "";				// cashData
 private String mallData = "";				// mallData
 private String regData = "";				// regData
 private String[][] items; // item배열
 
 // 결과 정보
 public String res_cd = "";
 public String res_msg = "";

 private ResultMap resData;
 private PayClient payClient;
 public ByteSupport 	logger;						// 로거
 
 private String connectTimeout	= null;		// connect timeout
 private String readTimeout		= null;		// read timeout
 
 // 초기화
 public EasyPayClient() {

  initialized = false;					// 상태변수 : easypay_setenv_init()로 높일 올릴수 있음
  serverUrl = "";							
  serverPort = "";						
  keyDir = "";							
  logDir = "";
  
  mallId = "";
  trCd = "";
  orderNo = "";
  
  sndKey = "";							// 암호화 송신 키
  encData = "";							// 암호화 요청 데이터
  traceNo = "";							// 거래번호 (*로그저장시 필요 )
  itemCount = 0;							// data 구조체 개수

  payData = "";							// payData
  orderData = "";							// orderData
  escrowData = "";						// escrowData
  mgrData = "";							// mgrData
  cashData = "";							// cashData
  mallData = "";							// mallData
  regData = "";							// regData

  res_cd = "";							// 결과코드
  res_msg = "";  							// 결과메시지

  // resData is made once here and never cleared in this class, so keys from earlier responses stay
  // visible after later runs.
  resData   = new ResultMap();
  payClient = new PayClient();
 }
 
 
 /**
  *  연동 모듈 환경 설정값 초기화(easypay_reqdata_init() 자동호출)
  * @param serverUrl 	서버 주소(값 예) http://tx.example)
  * @param serverPort 	서버 포트(값 예)80)
  * @param keydirPath 	키 파일 path
  * @param logpath 		로그 path
  * @param loglevel 		로그 레벨(0, 1, 2, 3 ... 0일 경우 로그 출력되지 않음)
  */
 public void easypay_setenv_init(String serverUrl, String serverPort, String keydirPath, String logpath, int loglevel){
   
  // easypay_run checks this flag; without it no request is sent and the result is M114.
  initialized  = true;
  this.serverUrl  = serverUrl;
  this.serverPort = serverPort;
  this.keyDir     = keydirPath;
  this.logDir     = logpath;
  this.logLevel   = loglevel;
  
  // Allocates the item table, so easypay_item and easypay_set_data need this call first.
  easypay_reqdata_init();
  this.logger = LoggerFactory.create("kicc", this.logDir + System.getProperty("file.separator"), "easypayclient");
 }
 
 /**
  *  연동 모듈 환경 설정값 초기화(easypay_reqdata_init() 자동호출)
  * @param serverUrl 	서버 주소(값 예) http://tx.example)
  * @param serverPort 	서버 포트(값 예) 80)
  * @param keydirPath 	키 파일 path
  * @param logpath	 	로그 path
  */
 public void easypay_setenv_init(String serverUrl, String serverPort, String keydirPath, String logpath){
        
  easypay_setenv_init(serverUrl, serverPort, keydirPath, logpath, 0);
 }

 /**
  * 전송 구조 영역 초기화
  */
 public void easypay_reqdata_init(){

  try{
   // Fixed table of 15 name/value slots; unused slots hold empty strings so the equals() calls on
   // names never run on null.
   items = new String[15][2];
   for(int i=0; i < 15; i++){
    items[i][0] = "";
    items[i][1] = "";
   }
   itemCount        = 0;
   encData         = "";
   // Clearing sndKey and encData makes the next run build fresh ones; without this call the
   // previous ones are sent again.
   sndKey          = "";
   
  }catch(Exception e){
      this.printStackTrace(e); 
      res_cd  = "M114";
      res_msg = "연동 모듈 실행 오류"+e.toString();
  }
 }
 
 /**
  * 응답 정보
  * @param item 응답 정보
  * @return int
  */
 public int easypay_item(String item){

  // Returns the slot of an existing name, or claims the next free slot for a new one; at most 15
  // distinct names fit.
  int i = 0;
  for(i = 0; i < itemCount; i++){ 
   if( items[i][0].equals(item) ) break;   
  }  
  if( i == itemCount ){		// 항목이 없음 
   items[i][0] = item;
   itemCount++;
  }  
  return i;   
 }

 /**
  * 항목에 값을 설정
  * @param idx
  * @param sub_item
  * @param value
  */ 
 public void easypay_deli_us(int idx, String sub_item, String value){
  // Null or empty values add nothing, so no name= pair with an empty value is sent.
  if( value == null ) return;
  if( value.length() == 0 ) return;
  items[idx][1] += sub_item + EQUALS_SIGN + value + PayClient.fieldSeparator;
 }
 
 
 /**
  * 레코드 구분자 : -
  * @param idx
  * @param new_idx
  */
 public void easypay_deli_no_rs(int idx, int new_idx){

  // The child slot's content is copied as it is now; later additions to the child do not reach
  // this slot. Unlike easypay_deli_rs, no terminator follows.
  items[idx][1] += items[new_idx][0] + EQUALS_SIGN;
  items[idx][1] += items[new_idx][1];  
 }
 /**
  * 레코드 구분자 :
  * @param idx
  * @param new_idx
  */
 public void easypay_deli_rs(int idx, int new_idx){

  items[idx][1] += items[new_idx][0] + EQUALS_SIGN;
  // The fieldTerminator closes the nested record.
  items[idx][1] += items[new_idx][1] + PayClient.fieldTerminator ;  
 }

 /**
  * 그룹 구분자
  * @param idx
  * @param sub_item
  * @param value
  */ 
 public void easypay_deli_gs(int idx, String sub_item, String value){
  if( value == null ) return;
  if( value.length() == 0 ) return;
  // Ends with groupSeparator instead of the fieldSeparator used by easypay_deli_us.
  items[idx][1] += sub_item + EQUALS_SIGN + value + PayClient.groupSeparator;
 }
 
 
 /**
  * 암호화 데이터 설정
  * @param temp_encData
  * @param temp_sndKey
  */
 public void easypay_encdata_set(String temp_encData, String temp_sndKey){

  encData = temp_encData; 
  sndKey  = temp_sndKey;
 }
 
 
 /**
  * 공인인증 & 변경 통보 메시지 복호화 메서드
  * @param notiMsg
  * @return void
  */
 public void decryptNotiMsg( String notiMsg ) {
	 
	 // getBytes() uses the platform default charset, so the length check and offsets count bytes,
	 // not characters.
	 byte[] targetBytes = notiMsg.getBytes();

	 // Messages under 150 bytes are rejected before any slicing.
	 if( targetBytes.length < 150 ) {
		 res_cd  = "M114";
		 res_msg = "전문길이 오류";
		 return;
	 }
	 
	 byte[] signArray = ByteSupport.copyRange( targetBytes, 0, 19 );
	 // Everything from offset 19 is the encrypted part; the leading bytes are used only as a log
	 // tag.
	 byte[] encryptedData = ByteSupport.copyRange( targetBytes, 19, targetBytes.length - 19 );
	 
	 String signData = new String(signArray);
	 String responseData = payClient.decryptEnvelope( this.keyDir, encryptedData );
	 
	 logger.writeLog("[" + signData + "] START - encdata=[" + new String(encryptedData) + "]");
	 // res_cd and res_msg change only if the decrypted text carries them.
	 this.parseResponse( responseData ); 
	 logger.writeLog("[" + signData + "] END   - resdata=[" + responseData + "]");
 }
 
 
 /**
  * 텔레그램 문자열을 개개의 필드로 분해한다
  * @param telegram
  * @return void
  */
 private void parseResponse( String telegram ) {
	 
	 String [] rowTokenArray = StringUtils.splitFields( telegram, PayClient.fieldSeparator );
	 for( int i=0; i<rowTokenArray.length; i++ ) {
		 
		 // Rows without a name=value pair are skipped.
		 String [] columnTokenArray = StringUtils.splitLimit( rowTokenArray[ i ], EQUALS_SIGN, 2 ); 
		 if( columnTokenArray.length < 2 ) {
			 continue;
		 }
		 
		 resData.put( columnTokenArray[0], StringUtils.decodeValue( columnTokenArray[1] ) );
		 
		 if(columnTokenArray[0].equals("res_cd")) {
			 res_cd = StringUtils.decodeValue( columnTokenArray[1] );
		 }
		 else if(columnTokenArray[0].equals("res_msg")) {
			 res_msg = StringUtils.decodeValue( columnTokenArray[1] );
		 }
	 }
 }
 
 /**
  * 결제 실행
  * @param mallId
  * @param trCd
  * @param orderNo
  */
 public void easypay_run(String mallId, String trCd, String orderNo){
  
	 String responseTelegram = null;
	 // Every path below ends in parseResponse, so res_cd and res_msg are set after each run.
	 if( !initialized ) { // 환경정보 설정 확인
		 
		 responseTelegram = new StringBuilder()
				 						.append( "res_cd=" ).append( "M114" )
				 						.append( PayClient.fieldSeparator )
				 						.append( "res_msg=" ).append( "연동 모듈 실행 오류" )
				 						.toString();
	 }
	 else {
		 // 요청 정보 설정
		 this.mallId  = mallId;
		 this.trCd    = trCd;
		 this.orderNo = orderNo;

		// 구조체 정보
		this.mgrData = easypay_set_data("mgr_data"); 
		this.cashData = easypay_set_data("cash_data");
		this.mallData = easypay_set_data("mall_data");
		this.regData = easypay_set_data("reg_data");
		this.payData = easypay_set_data("pay_data");
		this.orderData = easypay_set_data("order_data");
		this.escrowData = easypay_set_data("escrow_data");
		
		responseTelegram = this.processRequest() ;
	 }
	 
	 // 결과 여부 확인
	 if(responseTelegram == null) 
		 responseTelegram = new StringBuilder()
									.append( "res_cd=" ).append( "M114" ) 
									.append( PayClient.fieldSeparator )
									.append( "res_msg=" ).append( "결과 DATA 오류" )
									.toString();	 
	 
	 this.parseResponse( responseTelegram );
 }
 
 
 
 /**
  * Get 방식 -> 실제 사용 변수 데이터 검색
  * @param item
  * @return string
  */
 public String easypay_set_data(String item){
  
  // Scans all 15 slots, not just itemCount; unused ones have empty names.
  for(int i = 0 ; i < 15 ; i++){
   if( items[i][0].equals( item )){									// 검색
     return item + EQUALS_SIGN + items[i][1];						// item값 리턴
   }
  }   
  return "";
 }
 

 /**
  * 전송 실행
  * @return String
  */
 private String processRequest()  {

  RequestParams  paramsTable = new RequestParams();
  
  String responseTelegram = null; 
  // Generated only when empty, so one instance keeps the same trace number across runs. mallId
  // plus random characters make 19 in all: a 5-character mallId gets 14 random ones.
  if( this.traceNo == null || "".equals( this.traceNo ) ) {
	  traceNo = this.mallId + RandomUtils.randomString( 19- mallId.length() );
  }
  
  logger.writeLog( "[" +  traceNo +"] START - mall_id=[" + mallId + "]+tr_cd=[" + trCd + "]+order_no=[" + orderNo + "]" );
  if( this.logLevel == 99 ){	// 디버깅 로그를 보기 위한 레벨
       logger.writeLog( "[" +  traceNo +"] >>>>> - easypay_keydir=[" + this.keyDir + "]" );
  }
  
  // 처리 //  
  if (this.keyDir == null) {
   return   new StringBuilder()
              .append( "res_cd=" ).append( "M114" )
              .append( PayClient.fieldSeparator )
              .append( "res_msg=" ).append( "Key 디렉토리 경로를 확인하세요.!!" )
              .toString();
  }
  
  // The null check above must come first, since new File(null) throws NullPointerException.
  File keyDirectory = new File( this.keyDir );
  if (!keyDirectory.isDirectory()) {
	  return  new StringBuilder()
			  	  .append( "res_cd=" ).append( "M114" )
			  	  .append( PayClient.fieldSeparator )
				  .append( "res_msg=" ).append( "Key 디렉토리 존재하지 않습니다.!!" )
				  .toString();
  }
  
  try {
   // A new random key and IV are drawn on every call.
   String session_key = RandomUtils.randomString( 16 ); 
   String session_iv  = RandomUtils.randomString( 16 );
   
   // A sndKey set by easypay_encdata_set or an earlier run is sent unchanged; only rcv_key below
   // always carries this call's session key.
   if( this.sndKey == null || "".equals( this.sndKey ) ) {
	    this.sndKey = new String( payClient.encryptEnvelope( session_key.getBytes(), session_iv.getBytes(), this.keyDir, this.logger ) );
   }
   
   if( this.encData == null || "".equals( this.encData ) ) {
       // Sections are appended in this fixed order, each followed by sectionSeparator; empty
       // sections are left out.
       StringBuffer reqData = new StringBuffer();
       
       if (this.regData != null && !"".equals( this.regData)){
    	   reqData.append( this.regData + PayClient.sectionSeparator );
       }
       
       if (this.payData != null && !"".equals( this.payData)){
    	   reqData.append(this.payData + PayClient.sectionSeparator);
       }
      
       if (this.orderData != null && !"".equals(this.orderData)){
    	   reqData.append(this.orderData + PayClient.sectionSeparator);
       }
  
       if (this.escrowData != null && !"".equals(this.escrowData)){
    	   reqData.append(this.escrowData + PayClient.sectionSeparator);
       }
  
       if (this.mgrData != null && !"".equals(this.mgrData)){
    	   reqData.append(this.mgrData + PayClient.sectionSeparator);
       }
  
       if (this.cashData != null && !"".equals(this.cashData)){
    	   reqData.append(this.cashData + PayClient.sectionSeparator);
       }
  
       if (this.mallData != null && !"".equals(this.mallData)){
    	   reqData.append(this.mallData + PayClient.sectionSeparator);
       }

       // Request text is logged only through maskCardNumber and only at levels above 0.
       if( this.logLevel > 0 ) {
    	   logger.writeLog( "[" +  this.traceNo + "] SEND  - " + PayClient.maskCardNumber( reqData.toString(), this.logLevel ) );
       }
       
       this.encData  = PayClient.encryptToBase64( session_key.getBytes(), session_iv.getBytes(), reqData.toString() );
   } 
   
   // 웹서버 URL 
   paramsTable.put("session_key",  session_key.getBytes());
   paramsTable.put("session_iv",   session_iv.getBytes());
   paramsTable.put("tr_cd",       this.trCd);
   paramsTable.put("easypay_serverurl", this.serverUrl);
   paramsTable.put("easypay_serverport",this.serverPort);
   paramsTable.put("trace_no",    this.traceNo);
   paramsTable.put("mall_id",     this.mallId );
   
   paramsTable.put("snd_key",      this.sndKey);

   paramsTable.put("rcv_key", new String( payClient.encryptEnvelope( session_key.getBytes(), session_iv.getBytes(), this.keyDir, this.logger ) ) );
   paramsTable.put("enc_data", "encrypt_data=" + this.encData );
   
   // Level 99 also logs the keys and encrypted data.
   if( this.logLevel == 99 ){	// 디버깅 로그를 보기 위한 레벨
      logger.writeLog("[" +  traceNo +"] >>>>> - snd_key=[" + this.sndKey + "]" );
      logger.writeLog("[" +  traceNo +"] >>>>> - rcv_key=["  + paramsTable.get("rcv_key") + "]" );
      logger.writeLog("[" +  traceNo +"] >>>>> - enc_data=[" + this.encData + "]" );
   }
   
   // The getters fall back to 5000 ms and 25000 ms when the value is unset or not an integer.
   paramsTable.put("conn_timeout", this.getConnectTimeout());
   paramsTable.put("read_timeout", this.getReadTimeout());
	
   responseTelegram = payClient.sendRequest( paramsTable , this.logger );
   
   if( this.logLevel > 0 ) {
	   logger.writeLog("[" +  traceNo +"] RECV  - " +   PayClient.maskCardNumber( responseTelegram, this.logLevel ) );
   }	

   logger.writeLog("[" +  traceNo +"] END"  );

  } catch ( Exception ex ) {
   
	  // Failures are not rethrown; the caller gets an M114 telegram instead.
	  logger.writeLog( ex );
	  responseTelegram = new StringBuilder()
	  							.append( "res_cd=" ).append( "M114" )
	  							.append( PayClient.fieldSeparator )
	  							.append( "res_msg=" ).append( "Exception 오류가 발생되었습니다.!!" )
	  							.toString();	   
  }
  
  return responseTelegram;
 }

 /**
  * exception stack추출
  * @param exception
  * @return
  */
 public String getStackTrace(Throwable exception) {
  if(exception == null)
   return "";
  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
  PrintWriter printWriter = new PrintWriter(byteStream);
  exception.printStackTrace(printWriter);
  // Flush before reading, or buffered text may be missing from the result.
  printWriter.flush();
  return byteStream.toString();
 }
 
 public ResultMap getEasypayResData() {
	 
	 return this.resData;
 }
 
 /**
  * Get 방식 -> 결과 변수 출력
  * @param key
  * @return String
  */ 
 
 public String easypay_get_res(String key) {
	
	 return this.resData.get( key );
 }
 
 public void println(String str){
  logger.writeLog(str);
 }
 
 public void printStackTrace(Throwable th){
  logger.writeLog(th);
 }
  
 /**
  * 이지페이  거래번호를 설정한다.
  * @param traceNo
  * @return void
  */
 public void easypay_set_trace_no(String traceNo) {
	 this.traceNo = traceNo;
 }
 
 
	/**
	 * connect timeout 값을 반환하는 getter메서드
	 * @return
	 */
	public String getConnectTimeout(){
		// The default is written back, so later calls return the same value.
		if( connectTimeout == null || "".equals( connectTimeout )){
			connectTimeout = "5000";
		}
		else {
			try {
				Integer.parseInt(connectTimeout);
			}
			catch( Exception ex ) {
				connectTimeout = "5000";
			}
		}
		return connectTimeout;
	}
	/**
	 * connect timeout 값을 설정하는 setter메서드(milliseconds)
	 * @param connectTimeout
	 */
	public void setConnectTimeout(String connectTimeout){
		this.connectTimeout = connectTimeout;
	}
	

	/**
	 * read timeout 값을 반환하는 getter메서드
	 * @return
	 */
	public String getReadTimeout(){
		if( readTimeout == null || "".equals( readTimeout )){
	            readTimeout = "25000";
		} 
		else {
			try {
				Integer.parseInt(readTimeout);
			}
			catch( Exception ex ) {
				readTimeout = "25000";
			}
		}
		return readTimeout;
	}

	/**
	 * read timeout 값을 설정하는 setter메서드(milliseconds)
	 * @param readTimeout
	 */
	public void setReadTimeout(String readTimeout){
		this.readTimeout = readTimeout;
	}
	
}
