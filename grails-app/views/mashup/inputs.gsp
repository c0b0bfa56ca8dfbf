<html>
<head><title>Soil erosion inputs</title></head>
<body>
<% [queryFail, noInternet, timeout, invalidSlopeLen, invalidRockContent].findAll().each { %><p class="alert">${it}</p>
<% } %>
<form action="/mashup/queryBEAR" method="get">
Latitude <input name="lat"> Longitude <input name="lon">
<input type="submit" value="Autofill">
</form>
<form action="/mashup/buildWEPPModel" method="post">
<% ["soil", "rocks", "gradient", "slope_len", "cover", "years", "vegetation"].each { %><label>${it} <input name="${it}" value="${getBinding().getVariable(it) ?: ''}"></label><br>
<% } %><select name="climate">
<% climates.each { id, name -> %><option value="${id}"${id == climate ? ' selected' : ''}>${name}</option>
<% } %></select>
<input type="submit" value="Run WEPP">
</form>
</body>
</html>
