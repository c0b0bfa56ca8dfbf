<html>
<head><title>Soil erosion results</title></head>
<body>
<table>
<% tableMap.each { label, values -> %><tr><th>${label}</th><% values.each { %><td>${it}</td><% } %></tr>
<% } %></table>
<p>${loneField}</p>
<span class="label label-${riskLabelIdx}">${riskLblText}</span>
<p><a href="/mashup/index">Back to the form</a></p>
</body>
</html>
