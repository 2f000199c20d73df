// The banner's menu: the help, blog and forum links.
dojo.provide("jazzone.ui.BannerMenu");
jazzone.ui.BannerMenu = {
	infoCenterRoot: "%{infoCenterRoot}",
	labels: {
		help: "%{helpLinkLabel}",
		blog: "%{blogLinkLabel}",
		forum: "%{forumLinkLabel}"
	},
	// Served as a module, the file keeps its placeholders unfilled.
	filled: function(value) {
		return value && value.indexOf("%{") !== 0;
	},
	attach: function(node) {
		var help = dojo.query(".jazzone-banner-help", node)[0];
		if (help && this.filled(this.infoCenterRoot) && this.filled(this.labels.help)) {
			help.href = this.infoCenterRoot;
			help.title = this.labels.help;
		}
	}
};
