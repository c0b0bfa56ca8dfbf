/*
 * Runs a soil erosion form workflow against two outside HTTP services and renders either an input
 * view or a results view from the request's params. index shows the empty form; queryBEAR fetches
 * point data for a latitude and longitude and copies its key/value pairs into params to prefill
 * the form; buildWEPPModel validates the form, posts it to a remote WEPP run, scrapes the returned
 * HTML, and adds a table and a risk label. Every render gets the climates map, because the input
 * view draws its climate choices from it.
 */
package wepa

import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.HttpResponseException
import groovyx.net.http.Method
import org.apache.http.client.config.RequestConfig
import org.apache.http.config.SocketConfig
import org.apache.http.impl.client.HttpClients

class mashupController
{
	// climate station ids mapped to their display names
	private static final Map climates = ["wv461570":"CHARLESTON KAN AP WV",
						"co052220":"DENVER WB AP AL",
						"az023010":"FLAGSTAFF WB AP AZ",
						"id106152":"MOSCOW U of I ID",
						"ca045983":"MOUNT SHASTA CA",
						"or357698":"SEXTON SUMMIT WN OR"]

    // Puts the climate list into params so the input view can offer it, then shows the form.
    def index()
	{ 
		params.put("climates", climates)
		render(view: "inputs", model: params)
	}
	
	def queryBEAR (float lat, float lon){

		def timeout = 20000 // ms
		// Both connect and read waits are capped at 20000 ms, so a stalled service ends in
		// SocketTimeoutException instead of hanging the request.
		SocketConfig sc = SocketConfig.custom().setSoTimeout(timeout).build()
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()

		def hc = HttpClients.custom().setDefaultSocketConfig(sc).setDefaultRequestConfig(rc).build()
		
		// The float values are concatenated straight into the query string, for example lat 46.7
		// and lon -117.0 give "?lat=46.7&lon=-117.0".
		def http = new HTTPBuilder(System.getProperty("bear.url", "http://geodjango.mtri.org") + "/baer/hci/point_query?lat=" + lat + "&lon=" + lon)
		http.client = hc
		try{
			// The body is read as one text line, for example {"a": "1", "b": 2}, then its first
			// and last characters are dropped, it is split on ", " and ": ", and quotes are
			// stripped, giving a=1 and b=2 in params.
			http.request(Method.GET, ContentType.TEXT){req ->
				response.success = { resp, reader ->
					println "success"
					String[] args = reader.readLine().split(", ")
					args[0] = args[0].substring(1)
					args[args.length - 1] = args[args.length - 1].substring(0, args[args.length - 1].length() - 1)
					for (String arg in args){
						String[] keyValPair = arg.split(": ")
						// Quotes are removed only when the first character is a quote, and the
						// last character is then assumed to be the matching quote.
						if (keyValPair[0].charAt(0) == '"'){
							keyValPair[0] = keyValPair[0].substring(1, keyValPair[0].length() - 1)
						}
						if (keyValPair[1].charAt(0) == '"'){
							keyValPair[1] = keyValPair[1].substring(1, keyValPair[1].length() - 1)
						}
						
						// keyValPair[0] is the key and keyValPair[1] is the value put into params
						params.put(keyValPair[0], keyValPair[1])
					}
				}
				// A 404 only prints, so params gain no fields and the form is shown unchanged.
				response."404" = {println 'Not found'}
			}
		}catch(HttpResponseException HREx){
			params.put("queryFail", "The latitude, " + lat + ", and longitude," + lon + ", do not correspond to a position within the U.S.!")
		}catch(SocketTimeoutException STEx){
			params.put("queryFail", "The autofill feature is unavailable at the moment")
		}catch(UnknownHostException UHEx){
			params.put("noInternet", "You must be connected to the internet to run the WEPP model")
		}finally{
			// The client is shut down after success and after any failure alike.
			http.shutdown()
		}

		params.put("climates", climates)
		return render(view:"inputs", model: params)
	}
	
	def buildWEPPModel(){
	
		// A climate code that is not a key of climates gives a null name, which marks the input
		// invalid below.
		def climateName = climates.get(params?.climate)
		boolean invalidInput = false
		
		System.out.printf("ST: %s\nRC: %s\nGD: %s\nSL: %s\nCR: %s\nCLN: %s\nCLV: %s\nYS: %s\nVG: %s\n",
			params.soil, params.rocks, params.gradient, params.slope_len, params.cover, climateName,
			params.climate, params.years, params.vegetation)
		
		// Missing fields set the flag without returning, so the range checks below can still add
		// their own messages.
		if (params.soil == null || params.rocks == null || params.gradient == null || 
		    params.slope_len == null || params.cover == null || params.climate == null || 
			climateName == null || params.years == null || params.vegetation == null){
			invalidInput = true
		}		
		
		// NaN is used as the marker for a missing, unparsable or out-of-range number.
		float rocks = Float.NaN, slopeLen = Float.NaN
		try {
			rocks = Float.parseFloat(params.rocks)
			slopeLen = Float.parseFloat(params.slope_len)
			if (rocks < 0 || rocks > 100){
				rocks = Float.NaN
			}
			// A slope length of 10 or 1300 becomes NaN and triggers the invalidSlopeLen message,
			// while 15 and 1200 pass.
			if (slopeLen < 15 || slopeLen > 1200){
				slopeLen = Float.NaN
			}
		} catch (NumberFormatException | NullPointerException NFEx){
			NFEx.printStackTrace()
			rocks = slopeLen = Float.NaN
		} catch (ClassCastException CCEx){
			CCEx.printStackTrace()
			rocks = slopeLen = Float.NaN
		}

		if (Float.isNaN(slopeLen)){
			params.put("invalidSlopeLen", "The slope length must be a real number between 15 and 1200, inclusive")
			invalidInput = true
		}
		if (Float.isNaN(rocks)){
			params.put("invalidRockContent", "The rock content must be a real number between 0 and 55")
			invalidInput = true
		}
		if (invalidInput){
			params.put("climates", climates)
			render(view: "inputs", model: params)
			return
		}
		
		def timeout = 20000 // ms
		SocketConfig sc = SocketConfig.custom().setSoTimeout(timeout).build()
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()
		def hc = HttpClients.custom().setDefaultSocketConfig(sc).setDefaultRequestConfig(rc).build()
													
		def http = new HTTPBuilder(System.getProperty("wepp.url", "https://forest.moscowfsl.wsu.edu"))
		http.client = hc

		// The slope is split into two equal segments, so a length of 300 sends 150 for each, and
		// the lower segment's top slope reuses the gradient.
		def postBody = ["me": "",
			"units": "ft",
			"description":"",
			"climyears": params.years,
			"Climate":"../climates/"+params.climate,
			"achtung":"WEPP run",
			"SoilType": params.soil,
			"UpSlopeType": params.vegetation,
			"ofe1_top_slope":"0",
			"ofe1_length": slopeLen / 2,
			"ofe1_pcover": params.cover,
			"ofe1_rock": params.rocks,
			"ofe1_mid_slope": params.gradient,
			"LowSlopeType": params.vegetation,
			"ofe2_top_slope": params.gradient,															
			"ofe2_length": slopeLen / 2,		   								
			"ofe2_pcover": params.cover,
			"ofe2_rock": params.rocks,
			"ofe2_bot_slope": "5",
			"climate_name": climateName,
			"Units":"m",
			"actionw":"Run WEPP"]
			
		def tableMap = [:]
		try{					
			def html = http.post(path: "/cgi-bin/fswepp/wd/wd.pl", body: postBody)
			
			// The post result is walked as a parsed HTML tree, and this path selects the erosion
			// results table.
			def erodeTable = html.BODY.FONT.BLOCKQUOTE.CENTER.P.TABLE

			// For each row in the table
			erodeTable.'**'.findAll { it.name().equals("TR") }.each {tr ->
				def lbls = tr.TH
				def values = tr.TD

				if (values.size() > 0){ // rows without data cells are skipped
					def valList = []
					for (int idx = 0; idx < values.size(); idx++){
						valList.add(values[idx])
					}
					tableMap.put(lbls[0], valList)
				}
			}

			// place the table in the model
			params.put("tableMap", tableMap)
			
			// find the info in the script tag of the head
			def script = html.HEAD.SCRIPT.toString()				
			
			def leavingLine = null
			def leavingValues = []
			def leavingUnits = ["t/ha", "ha"]
			// Finds a quoted string in the head script that contains "t/ha", then trims its spaces
			// and quotes before the second match.
			def m = script =~ /".+${leavingUnits[0]}.+"/
			if (m){
				leavingLine = m[0]
				// collapse extra whitespace and strip quotes
				leavingLine = leavingLine.replaceAll(" +", " ")
				leavingLine = leavingLine.replaceAll("\" ", "")
				leavingLine = leavingLine.replaceAll("\"", "")
					
				// Group 1 is the number just before " t/ha" and group 2 the digits just before "
				// ha" after the opening parenthesis.
				m = leavingLine =~ /([\d\.]+) ${leavingUnits[0]} \([\w\s]+([\d\.]+) ${leavingUnits[1]}/
				if (m){
					leavingValues[0] = m[0][1]
					leavingValues[1] = m[0][2]
				}
			}
			
			if (leavingValues[0] != null){
				params.put("loneField", "The average annual sediment leaving is " + leavingValues[0] + " " + leavingUnits[0])
				
				// For example, 0.3 gives "success" and "Low risk", while 0.5 or more gives
				// "danger" and "High risk".
				def threshold = 0.5 // low risk is < 0.5, high risk is >= 0.5
				if (Float.parseFloat(leavingValues[0]) < threshold){
					params.put("riskLabelIdx", "success")
					params.put("riskLblText", "Low risk")
				}else{
					params.put("riskLabelIdx", "danger")
					params.put("riskLblText", "High risk")
				}
			}
			
		}catch(HttpResponseException | SocketTimeoutException STEx){
			params.put("timeout", "The WEPP model analysis is unavailable at the moment.")
			params.put("climates", climates)
			render(view: "inputs", model: params)
			return
		}catch(UnknownHostException UHEx){
			params.put("noInternet", "You must be connected to the internet to run the WEPP model")
			params.put("climates", climates)
			render(view: "inputs", model: params)
			return
		}finally{
			http.shutdown()
		}
		
		// The results view only appears after a post whose reply was parsed without an exception.
		render(view: "results", model: params)
	}
}
