// The banner's menu: the help, blog and forum links.
dojo.provide("jazzone.ui.BannerMenu");
jazzone.ui.BannerMenu = {
	infoCenterRoot: "%{infoCenterRoot}",
	labels: {
		help: "%{helpLinkLabel}",
		blog: "%{blogLinkLabel}",
		forum: "%{forumLinkLabel}"
	},
	attach: function(node) {
		var help = dojo.query(".jazzone-banner-help", node)[0];
		if (help && this.infoCenterRoot && this.infoCenterRoot !== "null") {
			help.href = this.infoCenterRoot;
			help.title = this.labels.help;
		}
	}
};
