// The banner widget: renders the banner template and wires its menus.
dojo.provide("jazzone.ui.Banner");
dojo.require("dijit._Widget");
dojo.require("dijit._Templated");
dojo.requireLocalization("jazzone.ui", "Banner");
dojo.require("jazzone.ui.BannerMenu");

dojo.declare("jazzone.ui.Banner", [dijit._Widget, dijit._Templated], {
	templateString: dojo.cache("jazzone.ui", "Banner.html"),
	messages: null,
	postMixInProperties: function() {
		this.messages = dojo.i18n.getLocalization("jazzone.ui", "Banner");
		this.inherited(arguments);
	},
	postCreate: function() {
		this.inherited(arguments);
		jazzone.ui.BannerMenu.attach(this.domNode);
	}
});
