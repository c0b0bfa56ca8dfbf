/*
 * Stand-in for Grails, which is not served here: serves HTTP on system property server.port
 * (default 8080), makes a new wepa.mashupController for each request to /mashup/<action>, hands
 * it params and render(Map), binds the action's arguments from params by name, and renders
 * grails-app/views/mashup/<view>.gsp with Groovy's own template engine.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import groovy.text.SimpleTemplateEngine
import wepa.mashupController

class GrailsHost
{
	static void main(String[] args)
	{
		def server = HttpServer.create(new InetSocketAddress(Integer.getInteger("server.port", 8080)), 0)
		server.createContext("/mashup") { exchange ->
			def action = exchange.requestURI.path.split("/").drop(2)[0] ?: "index"
			def method = mashupController.declaredMethods.find { it.name == action && !it.synthetic }
			if (!method){
				send(exchange, 404, "text/plain", "Not found")
				return
			}
			def params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.text)
			def controller = new mashupController()
			String page = ""
			controller.metaClass.params = params
			controller.metaClass.render = { Map r ->
				def gsp = new File("grails-app/views/mashup/" + r.view + ".gsp")
				page = new SimpleTemplateEngine().createTemplate(gsp).make(r.model.withDefault { null }).toString()
			}
			method.invoke(controller, method.parameters.collect { p ->
				try { params[p.name].asType(p.type) } catch (Exception e) { 0 }
			} as Object[])
			send(exchange, 200, "text/html", page)
		}
		server.start()
	}

	// Reads a query string or urlencoded form body into a mutable map of Strings.
	static Map parse(String s)
	{
		(s ?: "").split("&").findAll().collectEntries { pair ->
			def (k, v) = (pair.split("=", 2) as List) + ""
			[URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")]
		}
	}

	static void send(exchange, int status, String type, String text)
	{
		byte[] body = text.getBytes("UTF-8")
		exchange.responseHeaders.add("Content-Type", type + "; charset=UTF-8")
		exchange.sendResponseHeaders(status, body.length)
		exchange.responseBody.withStream { it.write(body) }
	}
}
