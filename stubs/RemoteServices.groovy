/*
 * Stand-in for the controller's two outside services, which can't be reached here: serves HTTP on
 * system property stubs.port (default 8081). GET /baer/hci/point_query answers point data worked
 * out from lat and lon for a point inside the contiguous U.S. and 400 elsewhere; POST
 * /cgi-bin/fswepp/wd/wd.pl answers an HTML page with a sediment figure worked out from the form.
 */
package stubs

import com.sun.net.httpserver.HttpServer

class RemoteServices
{
	// rough latitude and longitude of the controller's climate stations
	static final Map stations = ["wv461570": [38.4, -81.6], "co052220": [39.8, -104.9], "az023010": [35.1, -111.7],
		"id106152": [46.7, -117.0], "ca045983": [41.3, -122.3], "or357698": [42.6, -123.4]]

	static void main(String[] args)
	{
		def server = HttpServer.create(new InetSocketAddress(Integer.getInteger("stubs.port", 8081)), 0)
		server.createContext("/baer/hci/point_query") { exchange ->
			def q = GrailsHost.parse(exchange.requestURI.rawQuery)
			float lat = q.lat as float, lon = q.lon as float
			String line = ""
			if (lat >= 24 && lat <= 50 && lon >= -125 && lon <= -66){
				def climate = stations.min { (it.value[0] - lat) ** 2 + (it.value[1] - lon) ** 2 }.key
				line = '{"soil": "' + ["clay", "silt", "sand", "loam"][(int) Math.abs(lon) % 4] +
					'", "rocks": ' + (int) (lat * 10) % 50 + ', "gradient": ' + (int) Math.abs(lon * 3) % 40 +
					', "slope_len": ' + ((int) Math.abs(lat * lon) % 1000 + 15) + ', "cover": ' + (int) Math.abs(lat + lon) % 101 +
					', "years": ' + ((int) lat % 20 + 10) + ', "vegetation": "' + ["tree", "shrub", "grass"][(int) lat % 3] +
					'", "climate": "' + climate + '"}'
			}
			GrailsHost.send(exchange, line ? 200 : 400, "text/plain", line)
		}
		server.createContext("/cgi-bin/fswepp/wd/wd.pl") { exchange ->
			def f = GrailsHost.parse(exchange.requestBody.text)
			float length = (f.ofe1_length as float) + (f.ofe2_length as float)
			float sediment = length * (f.ofe1_mid_slope as float) * (101 - (f.ofe1_pcover as float)) * (f.climyears as float) / 1e7
			def sed = String.format("%.3f", sediment), area = String.format("%.2f", length / 100)
			GrailsHost.send(exchange, 200, "text/html", """<html><head><script>
var summary = "Average annual sediment leaving profile ${sed} t/ha (from hillslope area of ${area} ha)";
</script></head><body><font><blockquote><center><p><table>
<tr><th>Result</th><th>Value</th></tr>
<tr><th>Sediment leaving profile (t/ha)</th><td>${sed}</td></tr>
<tr><th>Slope length</th><td>${length}</td></tr>
<tr><th>Hillslope area (ha)</th><td>${area}</td></tr>
</table></p></center></blockquote></font></body></html>""")
		}
		server.start()
	}
}
