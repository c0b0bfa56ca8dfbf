/*
 * Runs the mashup app end to end over HTTP, with the app host and its remote services served
 * locally on free ports. The start method fixes those ports in system properties before launching
 * both servers, and every test then reaches the app through the shared base URL. Page content is
 * checked by substring or regex match.
 */
package wepa

import org.junit.BeforeClass
import org.junit.Test
import stubs.GrailsHost
import stubs.RemoteServices

class MashupTest
{
	static String app

	@BeforeClass
	static void start()
	{
		// Binding port 0 lets the OS choose a free port, and closing the socket at once leaves it
		// open for the servers to bind.
		int appPort = new ServerSocket(0).withCloseable { it.localPort }
		int stubsPort = new ServerSocket(0).withCloseable { it.localPort }
		// These properties are read when the servers start, so they must be set before the main
		// calls below; both remote URLs point to the single stubs port.
		System.setProperty("server.port", "" + appPort)
		System.setProperty("stubs.port", "" + stubsPort)
		System.setProperty("bear.url", "http://localhost:" + stubsPort)
		System.setProperty("wepp.url", "http://localhost:" + stubsPort)
		GrailsHost.main()
		RemoteServices.main()
		app = "http://localhost:" + appPort + "/mashup/"
	}

	static String post(String action, String form)
	{
		def connection = new URL(app + action).openConnection()
		connection.doOutput = true
		// Setting doOutput makes this request a POST, and the form is written before the response
		// is read.
		connection.outputStream.withWriter { it << form }
		connection.inputStream.text
	}

	@Test
	void indexShowsTheFormWithEveryClimate()
	{
		def page = new URL(app + "index").text
		assert page.contains('<form action="/mashup/buildWEPPModel" method="post">')
		["CHARLESTON KAN AP WV", "DENVER WB AP AL", "FLAGSTAFF WB AP AZ", "MOSCOW U of I ID", "MOUNT SHASTA CA",
			"SEXTON SUMMIT WN OR"].each { assert page.contains(">" + it + "</option>") }
	}

	@Test
	void queryBEARFillsTheFormForAPointInsideTheUS()
	{
		def page = new URL(app + "queryBEAR?lat=46.73&lon=-117.0").text
		["soil", "rocks", "gradient", "slope_len", "cover", "years", "vegetation"].each {
			assert page =~ /name="$it" value="[^"]+"/
		}
		// The stub gives every point a climate station id, so the filled form should preselect one
		// option.
		assert page.contains(" selected>")
	}

	@Test
	void queryBEARRejectsAPointOutsideTheUS()
	{
		// The stub answers 400 outside latitudes 24 to 50 and longitudes -125 to -66, so (10, 10)
		// falls outside.
		assert new URL(app + "queryBEAR?lat=10&lon=10").text.contains("do not correspond to a position within the U.S.!")
	}

	@Test
	void buildWEPPModelShowsLowRiskForAGentleCoveredSlope()
	{
		def page = post("buildWEPPModel", "soil=loam&rocks=10&gradient=5&slope_len=100&cover=100&climate=id106152&years=10&vegetation=tree")
		// The stub gives the area as total length divided by 100, so 1.00 ha matches a slope_len
		// of 100.
		assert page.contains("<tr><th>Hillslope area (ha)</th><td>1.00</td></tr>")
		assert page.contains("The average annual sediment leaving is 0.001 t/ha")
		assert page.contains('<span class="label label-success">Low risk</span>')
	}

	@Test
	void buildWEPPModelShowsHighRiskForASteepBareSlope()
	{
		def page = post("buildWEPPModel", "soil=clay&rocks=0&gradient=60&slope_len=1200&cover=0&climate=ca045983&years=30&vegetation=grass")
		assert page.contains('<span class="label label-danger">High risk</span>')
	}

	@Test
	void buildWEPPModelShowsTheFormWithMessagesForInvalidSlopeLengthAndRocks()
	{
		def page = post("buildWEPPModel", "soil=loam&rocks=10&gradient=5&slope_len=10&cover=100&climate=id106152&years=10&vegetation=tree")
		assert page.contains("The slope length must be a real number between 15 and 1200, inclusive")
		page = post("buildWEPPModel", "soil=loam&rocks=&gradient=5&slope_len=100&cover=100&climate=id106152&years=10&vegetation=tree")
		assert page.contains("The rock content must be a real number between 0 and 55")
		assert page.contains('<option value="id106152" selected>')
		// Omitting rocks should give the same message as sending it empty.
		page = post("buildWEPPModel", "soil=loam&gradient=5&slope_len=100&cover=100&climate=id106152&years=10&vegetation=tree")
		assert page.contains("The rock content must be a real number between 0 and 55")
	}
}
