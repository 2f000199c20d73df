;define('net.galbenia.ajax.dataServerRoot', function() {
	dojo.setObject('net.galbenia.ajax._dataServerRoot', %{url});
	return dojo.provide('net.galbenia.ajax.dataServerRoot');
});
